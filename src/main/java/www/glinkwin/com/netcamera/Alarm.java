/*
 * Holds alarm counters and a date list; getDateLst always returns zero.
 */
package www.glinkwin.com.netcamera;

public class Alarm {
    public int listCnt;
    public int local_motionid;
    public int remote_motionid;
    public String[] strDateLstArray;

    int getDateLst(String[] m_iplist) {
        return 0;
    }
}
