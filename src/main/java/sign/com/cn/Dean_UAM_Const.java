/*
 * Holds the integer message-type codes for a signing and timestamp service, its return codes, and
 * byte headers for digest values. Request and response types come in pairs, and each response code
 * is its request code plus 0x80, in a timestamp block based at 0x6000 and a signing block based at
 * 0x5000. Return codes are 0 for success and otherwise 0xfNxx, where the digit N groups them into
 * socket, packing, semaphore and shared memory, configuration, load-balancing and input errors.
 * The class has no methods; every member is a public static final field.
 */
package sign.com.cn;

public class Dean_UAM_Const {
 /* 时间戳的请求类型标识 */
    public final static int REQ_STF_SYSTEM          = 0x6000;

    /**
     * Timestamp request types count up from the base, so REQ_TS_REQUEST is 0x6001 and
     * REQ_TS_DETAIL is 0x6005.
     */
    public final static int REQ_TS_REQUEST          = (REQ_STF_SYSTEM+1);   /* 创建时间戳请求*/
    public final static int REQ_TS_RESPONSE         = (REQ_STF_SYSTEM+2);   /* 创建时间戳响应*/
    public final static int REQ_TS_VERIFY           = (REQ_STF_SYSTEM+3);   /* 验证时间戳*/
    public final static int REQ_TS_INFO             = (REQ_STF_SYSTEM+4);   /* 获取时间戳数据摘要*/
    public final static int REQ_TS_DETAIL           = (REQ_STF_SYSTEM+5);   /* 获取时间戳详细数据*/

    /* 时间戳的响应类型标识 */
    public final static int RES_STF_SYSTEM          = 0x6080;

    /**
     * Each response sits 0x80 above its request, so RES_TS_VERIFY is 0x6083 and answers
     * REQ_TS_VERIFY at 0x6003.
     */
    public final static int RES_TS_REQUEST          = (RES_STF_SYSTEM+1);   /* 创建时间戳请求 */
    public final static int RES_TS_RESPONSE         = (RES_STF_SYSTEM+2);   /* 创建时间戳响应 */
    public final static int RES_TS_VERIFY           = (RES_STF_SYSTEM+3);   /* 验证时间戳*/
    public final static int RES_TS_INFO             = (RES_STF_SYSTEM+4);   /* 获取时间戳数据摘要 */
    public final static int RES_TS_DETAIL           = (RES_STF_SYSTEM+5);   /* 获取时间戳详细数据*/

    /* 签名验签的请求类型标识 */
    public final static int REQ_UAP_SYSTEM              = 0x5000;       //UAM 类型
    /**
     * Signing and verifying request types run from 0x5001 to 0x5010 with no gaps. Operations that
     * have a variant which skips the certificate check get their own code for that variant.
     */
    public final static int REQ_DETACHED_SIGN           = (REQ_UAP_SYSTEM+0x01);/* 分离签名 */
    public final static int REQ_DETACHED_VERIFY         = (REQ_UAP_SYSTEM+0x02);/* 分离验签 */
    public final static int REQ_DETACHED_VERIFYNOCHECKCERT      = (REQ_UAP_SYSTEM+0x03);/* 分离验签，不验证证书 */
    public final static int REQ_ATTACHED_SIGN           = (REQ_UAP_SYSTEM+0x04);/* 包含原文的签名 */
    public final static int REQ_ATTACHED_VERIFY         = (REQ_UAP_SYSTEM+0x05);/* 包含原文的验签 */
    public final static int REQ_ATTACHED_VERIFYNOCHECKCERT  = (REQ_UAP_SYSTEM+0x06);/* 包含原文的验签，不验证证书 */
    /**
     * The raw signing and verifying group covers 0x5007 to 0x500c. The last three codes add
     * timestamp handling on top of the raw operations.
     */
    public final static int REQ_RAW_SIGNATURE           = (REQ_UAP_SYSTEM+0x07);/* 原始N签名 */
    public final static int REQ_RAW_VERIFY              = (REQ_UAP_SYSTEM+0x08);/* 原始N验签 */
    public final static int REQ_RAW_VERIFYNOCHECKCERT      = (REQ_UAP_SYSTEM+0x09);/* 原始P验签，不验证证书 */
    public final static int REQ_RAW_SIGNATUREADDTIME       = (REQ_UAP_SYSTEM+0x0a);/* 原始P签名 + 时间戳 */
    public final static int REQ_RAW_VERIFYADDTIME          = (REQ_UAP_SYSTEM+0x0b);/* 原始P验签+时间戳验证 */
    public final static int REQ_RAW_VERIFYNOCHECKADDTIME = (REQ_UAP_SYSTEM+0x0c);/*  原始P验签,不验证证书+时间戳验证 */

    /**
     * The Base64 encode and decode codes, 0x500d and 0x500e, share the signing block's numbering
     * even though they involve no key.
     */
    public final static int REQ_EVP_ENCODE                 = (REQ_UAP_SYSTEM+0x0d);// base64
    public final static int REQ_EVP_DECODE                 = (REQ_UAP_SYSTEM+0x0e);// unbase64

    /**
     * These two codes take a hash that the caller has already computed instead of the data itself.
     */
    public final static int REQ_RAW_SIGNATUREPREHASH       = (REQ_UAP_SYSTEM+0x0f);/* 原始P签名，输入待签数据的hash */
    public final static int REQ_RAW_VERIFYPREHASH          = (REQ_UAP_SYSTEM+0x10);/* 原始P验签，输入hash */

    /**
     * The response base is 0x5080, so RES_DETACHED_SIGN is 0x5081 and pairs with REQ_DETACHED_SIGN
     * at 0x5001.
     */
    public final static int RES_UAP_SYSTEM                  = 0x5080;
    public final static int RES_DETACHED_SIGN               = (RES_UAP_SYSTEM+0x01);/* 分离签名 */
    public final static int RES_DETACHED_VERIFY             = (RES_UAP_SYSTEM+0x02);/* 分离验签 */
    public final static int RES_DETACHED_VERIFYNOCHECKCERT  = (RES_UAP_SYSTEM+0x03);/* 分离验签，不验证证书 */
    public final static int RES_ATTACHED_SIGN               = (RES_UAP_SYSTEM+0x04);/* 包含原文的签名 */
    public final static int RES_ATTACHED_VERIFY             = (RES_UAP_SYSTEM+0x05);/* 包含原文的验签 */
    public final static int RES_ATTACHED_VERIFYNOCHECKCERT  = (RES_UAP_SYSTEM+0x06);/* 包含原文的验签，不验证证书 */
    public final static int RES_RAW_SIGNATURE               = (RES_UAP_SYSTEM+0x07);/* 原始N签名 */
    public final static int RES_RAW_VERIFY                  = (RES_UAP_SYSTEM+0x08);/* 原始N验签 */
    public final static int RES_RAW_VERIFYNOCHECKCERT      = (RES_UAP_SYSTEM+0x09);/* 原始P验签，不验证证书 */
    public final static int RES_RAW_SIGNATUREADDTIME       = (RES_UAP_SYSTEM+0x0a);/* 原始P签名 + 时间戳 */
    public final static int RES_RAW_VERIFYADDTIME          = (RES_UAP_SYSTEM+0x0b);/* 原始P验签+时间戳验证 */
    public final static int RES_RAW_VERIFYNOCHECKADDTIME = (RES_UAP_SYSTEM+0x0c);/*  原始P验签,不验证证书+时间戳验证 */

    public final static int RES_EVP_ENCODE                 = (RES_UAP_SYSTEM+0x0d);// base64
    public final static int RES_EVP_DECODE                 = (RES_UAP_SYSTEM+0x0e);// unbase64

    public final static int RES_RAW_SIGNATUREPREHASH       = (RES_UAP_SYSTEM+0x0f);/* 原始P签名，输入待签数据的hash */
    public final static int RES_RAW_VERIFYPREHASH          = (RES_UAP_SYSTEM+0x10);/* 原始P验签，输入hash */

    /* 令牌生成和获取的请求类型标识 */
    public final static int REQ_TOKEN_GEN           =       (REQ_UAP_SYSTEM+0x11);/* 生成令牌 */
    public final static int REQ_TOKEN_GET           =       (REQ_UAP_SYSTEM+0x12);/* 获取令牌 */
    public final static int RES_TOKEN_GEN           =       (RES_UAP_SYSTEM+0x11);/* 生成令牌 */
    public final static int RES_TOKEN_GET           =       (RES_UAP_SYSTEM+0x12);/* 获取令牌 */

    /*    openUAM接口返回值    */
    public final static int DTCSP_SUCCESS                   =       0x00;
    /**
     * The 0xf1xx group covers socket, connection and login failures to the server.
     */
    public final static int INIT_SOCKET_ERROR           =   0xf100;     /*初始化socket错误*/
    public final static int CLOSE_SOCKET_ERROR          =   0xf101;     /*关闭socket错误*/
    public final static int CONNECT_ERROR               =   0xf102;     /*连接出错*/
    public final static int SEND_ERROR                  =   0xf103;     /*发送出错*/
    public final static int RECV_ERROR                  =   0xf104;     /*接收出错*/
    public final static int SELECT_ERROR            =   0xf105;     /*选择key出错*/
    public final static int REPAIR_SOCKET_ERROR         =   0xf106;     /*修复连接错误*/
    public final static int SERVER_LOG_MSG_ERROR        =   0xf107;     /*服务器登录信息错误*/
    public final static int SERVER_COUNT_ERROR          =   0xf108;     /*server个数错误*/
    public final static int GETSERVERIP_ERROR           =   0xf109;     /*读取服务器配置文件错误*/
    public final static int PASSWORD_ERROR          =   0xf110;     /*用户名或密码错误*/
    public final static int SOCK_RECV_ERR           =   0xf111;     /*网络接收错误*/
    public final static int SOCK_SEND_ERR           =   0xf112;     /*网络发送错误*/
    public final static int SOCK_TRANS_ERR          =   0xf113;     /*发送和接收时发生错误*/
    public final static int CMMSG_HSM_CONNGET_ERR   =   0xf114;     /*调用CmLibMsgHsmConnGet失败*/

    /**
     * The 0xf2xx group covers packing and unpacking of message values and data, plus a wrong
     * message type.
     */
    public final static int PACK_VALUE_ERROR            =   0xf201;     /*函数PackValue出错*/
    public final static int UNPACK_VALUE_ERROR      =   0xf202;     /*函数UnpackValue出错*/
    public final static int PACK_DATA_ERROR         =   0xf203;     /*函数PackData出错*/
    public final static int UNPACK_DATA_ERROR           =   0xf204;     /*函数UnPackData出错*/

    public final static int MSG_TYPE_ERR                =   0xf205;     /*消息类型错误*/

    /**
     * The 0xf3xx group covers semaphore and shared-memory failures.
     */
    public final static int CREATE_SEM_ERROR            =   0xf301;     /*创建信号量失败*/
    public final static int CREATE_STM_ERROR            =   0xf302;     /*创建共享内存失败*/
    public final static int SEM_P_ERROR             =   0xf303;     /*Sem_P错误*/
    public final static int SEM_V_ERROR             =   0xf304;     /*Sem_V错误*/
    public final static int MAP_SHM_ERROR           =   0xf305;     /*映射共享内存失败*/
    public final static int UNMAP_SHM_ERROR         =   0xf306;     /*释放共享内存失败*/

    /**
     * The 0xf4xx group covers the configuration file, device type, password and version check.
     */
    public final static int READ_CONFIG_FILE_ERROR      =   0xf400;     /*读配置文件错误*/
    public final static int DEVICE_TYPE_ERROR           =   0xf401;     /*设备类型错误*/
    public final static int PASSWD_ERROR                =   0xf402;     /*密码错误*/
    public final static int CHECK_VERSION_ERROR         =   0xf403;     /*密码检查版本错误*/

    /**
     * The 0xf5xx group covers starting and stopping load-balancing control.
     */
    public final static int LOAD_BALANCE_START_ERROR    =   0xf500;     /*负载均衡控制打开错误*/
    public final static int LOAD_BALANCE_END_ERROR      =   0xf501;     /*负载均衡控制关闭错误*/

    /*返回给用户的错误信息*/
    public final static int INPUT_LEN_ERROR         =   0xf600;     /* 输入数据长度非法 */
    public final static int OUTPUT_LEN_ERROR        =   0xf601;     /*输出数据长度非法*/
    public final static int SSF33_KEY_LEN_ERROR     =   0xf602;     /*对称算法密钥输入非法*/
    public final static int RSA_MODULUS_LEN_ERROR   =   0xf603;     /*非对称算法模长非法*/
    public final static int RSA_KEY_NUMBER_ERROR    =   0xf604;     /*非对称算法密钥序号非法*/
    public final static int INVALID_PARAM_ERROR     =   0xf605;     /*无效的参数*/
    public final static int MSG_COMPARE_ERROR       =   0xf606;     /*消息摘要比较结果失败*/
    public final static int HASH_NOTSUPPORT_ERROR   =   0xf606;     /*HASH不支持*/
    public final static int HSM_NOTINIT_ERROR       =   0xf607;     /*密码机未初始化*/
    public final static int ACC_PARAM_ERROR         =   0xf608;     /*复合密钥程序参数错误*/
    public final static int PIN_TYPE_ERROR          =   0xf609;     /*PIN类型参数错误*/
    public final static int CERT_ERROR          =   0xf60a;     	/*证书解析错误*/

    //各摘要算法的DigestInfo编码头，待签数据为摘要值格式时使用
    public final static byte[] hashHeadSha1 = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05,
            0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
    /**
     * Each array is a fixed header written in front of a digest of the named algorithm. The
     * headers differ in length, for example 15 bytes for SHA-1, 18 for MD5 and 19 for SHA-256, so
     * code that concatenates them must use the array's length. The array references are final, but
     * their contents can still be written.
     */
    public final static byte[] hashHeadMd5 = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08,
            0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
    public final static byte[] hashHeadMd2 = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08,
            0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10};
    public final static byte[] hashHeadSha256 = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09,
            0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    public final static byte[] hashHeadSha384 = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09,
            0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
    public final static byte[] hashHeadSha512 = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09,
            0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};
}
