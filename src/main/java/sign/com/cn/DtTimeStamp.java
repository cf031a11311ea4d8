package sign.com.cn;

import java.util.ArrayList;

/**
 * 时间戳接口类<br>
 * 在此接口类中,通过STF_CreateTSRequest函数生成时间戳请求;
 * 通过STF_CreateTSResponse生成时间戳响应;
 * 通过STF_VerifyTSValidity对时间戳进行验证;
 * 通过STF_GetTSInfo获取时间戳的摘要信息;
 * 通过STF_GetTSDetail获取时间戳的详细信息;
 */
public interface DtTimeStamp {

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--产生时间
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_TIME_OF_STAMP = 1;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳签名者CN
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_CN_OF_TSSIGNER = 2;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳原始数据的值
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_ORINGINAL_DATA = 3;
    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳证书
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_CERT_OF_TSSERVER = 4;
    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳证书链
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_CERTCHAIN_OF_TSSERVER = 5;
    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间源
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_SOURCE_OF_TIME = 6;
    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间精度
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_TIME_PRECISION = 7;
    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--响应类型
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_RESPONSE_TYPE = 8;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳签名者国家
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_SUBJECT_COUNTRY_OF_TSSIGNER = 9;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳签名者组织机构
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_SUBJECT_ORGNIZATION_OF_TSSIGNER = 10;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳签名者地址
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_SUBJECT_CITY_OF_TSSIGNER = 11;

    /**
     * 待签名时间戳的信息索引(时间戳数据摘要)--时间戳签名者邮箱
     * @see DtTimeStamp#STF_GetTSInfo
     */
    public static final int STF_SUBJECT_EMAIL_OF_TSSIGNER = 12;

    /**
     * 摘要算法标识--SM3
     */
    public static final int SGD_SM3 = 1;

    /**
     * 摘要算法标识--SHA1
     */
    public static final int SGD_SHA1 = 2;

    /**
     * 摘要算法标识--SHA256
     */
    public static final int SGD_SHA256 = 4;

    /**
     * 签名算法标识--SHA1withRSA
     */
    public static final int SGD_SHA1_RSA = 0x00010002;

    /**
     * 签名算法标识--SHA256withRSA
     */
    public static final int SGD_SHA256_RSA = 0x00010004;

    /**
     * 签名算法标识--SM3withSM2
     */
    public static final int SGD_SM3_SM2 = 0x00020101;

    /**
     * 生成时间戳请求
     * @param originalData:待签名原文内容
     * @param hashValue : 时间戳的hashValue
     * @param hashAlgorithm 哈希算法<br>如: SGD_SM3(SM3密码杂凑算法标志)等
     * @param policy : 时间戳请求的申请策略
     * @param requestType : 时间戳请求的种类标识
     * @return 生成并返回待签名时间戳请求数据的二进制编码值
     * @throws NetSignException
     */
    public byte[] STF_CreateTSRequest(byte[] originalData,byte[] hashValue, int hashAlgorithm, byte[] policy,
                                      int  requestType) throws NetSignException,com.bratavik.netsignagent.NetSignException;


    /**
     * 生成时间戳响应
     * @param request:原待签名的请求数据的二进制编码值
     * @param signature:签名数据
     * @param responseType:时间戳响应的类型
     * @return 生成并返回待签名时间戳响应数据的二进制编码值
     * @throws NetSignException
     */
    public byte[] STF_CreateTSResponse(byte[] request, byte[] signature,
                                       int responseType) throws NetSignException,com.bratavik.netsignagent.NetSignException;


    /**
     * 验证时间戳有效性
     * @param tsResponse:时间戳响应数据
     * @param hashAlgID:哈希算法标识
     * @param tsType:时间戳类型
     * @param originalData:原始数据
     * @return True or false , condition whether the timestamp is valid.
     * @throws NetSignException
     */
    boolean STF_VerifyTSValidity(byte[] tsResponse,int hashAlgID,int tsType,byte[] originalData) throws NetSignException,
            com.bratavik.netsignagent.NetSignException;


/**
 * @param tsResponse:时间戳响应数据
 * @return List of TimeStamp info. <br>
 * 1)STF_TIME_OF_STAMP : Time of timeStamp <br>
 * 2)STF_ORINGINAL_DATA : Original data <br>
 * 3)STF_CERT_OF_TSSERVER: Time server certificate <br>
 * 4)STF_CERTCHAIN_OF_TSSERVER:Time server certificate chain<br>
 * 5)STF_SOURCE_OF_TIME:Source of time<br>
 * 6)STF_TIME_PRECISION:Time precision<br>
 * 7)STF_RESPONSE_TYPE:Response type<br>
 * 8)STF_CN_OF_TSSIGNER:CN of time Server<br>
 * 9)STF_SUBJECT_COUNTRY_OF_TSSIGNER<br>
 * 10)STF_SUBJECT_ORGNIZATION_OF_TSSIGNER<br>
 * 11)STF_SUBJECT_CITY_OF_TSSIGNER<br>
 * 12)STF_SUBJECT_EMAIL_OF_TSSIGNER<br>
 * @throws NetSignException
 */
    public ArrayList<byte[]> STF_GetTSInfo(byte[] tsResponse) throws NetSignException,com.bratavik.netsignagent.NetSignException;

    /**
     * @param tsResponse:时间戳响应数据
     * @param detailType:待签名时间戳信息的索引
     * @return the time detail , see as param.
     * @throws NetSignException
     */
    public byte[] STF_GetTSDetail(byte[] tsResponse, int detailType) throws NetSignException,com.bratavik.netsignagent.NetSignException;

}
