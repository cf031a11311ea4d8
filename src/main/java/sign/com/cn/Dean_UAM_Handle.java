/*
 * Holds the per-connection state that the transport code shares: parallel 20-slot arrays indexed
 * by device number.
 */
package sign.com.cn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Semaphore;

public class Dean_UAM_Handle {

    public Socket                       sock[] = new Socket[20];          /*套接字描述符*/
    /**
     * Status 0 means usable; transport skips slots at 1 or 2 and sets 2 after a failure.
     */
    public int                          socketStatus[] = new int[20] ;    /* 控制socket不可用*/
    public InputStream                  inputStream[] = new InputStream[20];
    public OutputStream                 outputStream[] = new OutputStream[20];
    public Semaphore                    sem[] = new Semaphore[20]  ;      /* 信号量 */
    public int                          socketNum=0;
    public int						     SELECTTIME=0;

}
