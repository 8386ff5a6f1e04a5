/*
 * Builds 64-byte UDP command packets for an access controller, sends each one and keeps the single
 * reply in a byte buffer for the getters to read. Every command begins with Reset, which zeroes
 * both buffers and writes the packet type at byte 0 and the device serial at bytes 4 to 7. The
 * command then sets its function code at byte 1 and its arguments from byte 8 on. SendUDPPackets
 * sends the packet and waits for one reply in recvBuff. Multi-byte numbers are little-endian in
 * both directions, and date and time bytes are packed BCD.
 */
package hk.com.dalnorix.ussfaceid;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;

public class KoView32BitAC {
    //----------------------------------------------------------
    public static int WGPacketSize = 64;
    public static int WGPacketType = 0x17;

    private int DeviceSN = 223100269;
    private Long SN = new Long(DeviceSN);
    private String ControllerIP = "192.168.14.202";
    private int ControllerPort = 60000;

    //Send and Receive Buffer
    private byte[] sendBuff=new byte[WGPacketSize];
    private byte[] recvBuff=new byte[WGPacketSize];

    /**
     * Created anew by each SendUDPPackets call and closed after its single receive attempt.
     */
    DatagramSocket socket=null;

    /**
     * The Constructor
     * @param DeviceSN
     * @param ControllerIP
     * @param ControllerPort
     */
    public KoView32BitAC(int DeviceSN, String ControllerIP, int ControllerPort)
    {
        this.ControllerIP = ControllerIP;
        this.ControllerPort = ControllerPort;
        this.DeviceSN = DeviceSN;
        this.SN = new Long(DeviceSN);
        // Reset puts the serial into sendBuff before the first command is built.
        Reset();
        showBuffer(sendBuff);
    }

    //----------------------------------------------------------
    public void Reset()
    {
        for (int i = 0; i < WGPacketSize; i++){
            sendBuff[i] = 0;
            recvBuff[i] = 0;
        }

        sendBuff[0] = (byte)WGPacketType;
        // The serial is stored as 4 little-endian bytes at offsets 4 to 7.
        this.putBytesToSendBuffer(4, DeviceSN, 4);
    }

    //----------------------------------------------------------
    public void RemoteOpen(int DoorID) {
        Reset();
        // Function code 0x40, with the low byte of the door number at offset 8; for example, door
        // 2 sends byte 2.
        sendBuff[1] = 0x40;
        sendBuff[8] = (byte) (DoorID & 0xff);
        SendUDPPackets();
    }

    //----------------------------------------------------------
    private long getBytesFromRecvBuffer(int fromRecvBufferPosition, int numberOfBytes) {
        long result = 0;
        for (int i = fromRecvBufferPosition + numberOfBytes; i > fromRecvBufferPosition; i--) {
            result <<= 8;
            result |= (recvBuff[i - 1] & 0xFF);
        }

        return result;
    }

    //----------------------------------------------------------
    private void putBytesToSendBuffer(int insertToSendBufferPosition, int value, int numberOfBytes){
        long v = value;
        for (int i = numberOfBytes - 1; i >= 0; i--) {
            sendBuff[insertToSendBufferPosition + numberOfBytes - 1 - i] = (byte) (v & 0xFF);
            v = v >> 8;
        }
    }

    //----------------------------------------------------------
    /// <summary>
    /// 傳回Rec
    /// </summary>
    /// <returns></returns>
    public Long GetNumberOfRecFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(8, 4);
    }

    //----------------------------------------------------------
    /// <summary>
    /// 傳回RecordType,1:卡號資料;2:輸入狀態資料;0:沒有記錄
    /// </summary>
    /// <returns></returns>
    public Long GetTypeOfRecFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(12, 1);
    }

    //----------------------------------------------------------
    /// <summary>
    /// RecordType=1 有效的
    /// RecordType=0 沒有意思
    /// RecordType=2 無效的
    /// </summary>
    /// <returns></returns>
    public Long GetPermissionFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(13, 1);
    }

    //----------------------------------------------------------
    public Long GetDoorIDFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(14, 1);
    }

    public Long GetInOutDirectionFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(15, 1);
    }

    //----------------------------------------------------------
    /// <summary>
    /// 傳回CardID (RecordType = 1)
    /// 其他沒有意思
    /// </summary>
    /// <returns></returns>
    public Long GetCardIDFromRecvBuffer()
    {
        // Returns 0 for any record type other than 1.
        if (GetTypeOfRecFromRecvBuffer() == 1)
            return getBytesFromRecvBuffer(16, 4);
        else
            return new Long(0);
    }

    public String GetCicCardIDFromRecvBuffer()
    {
        // Hex of bytes 16 to 19 in buffer order; for example, 0x39 0x30 0x00 0x00 gives 39300000.
        return String.format("%02X%02X%02X%02X"
                ,recvBuff[16]
                ,recvBuff[17]
                ,recvBuff[18]
                ,recvBuff[19]);
    }

    public String GetFaceUserIDFromRecvBuffer()
    {
        // The same bytes in reverse, which reads the little-endian field most significant first;
        // the example above gives 00003039.
        return String.format("%02X%02X%02X%02X"
                ,recvBuff[19]
                ,recvBuff[18]
                ,recvBuff[17]
                ,recvBuff[16]);
    }

    public String GetTimestampFromRecvBuffer()
    {
        // The bytes hold BCD digits, so printing each in hex shows its decimal digits (0x12 prints
        // as 12). Bytes 20 and 21 together form the four-digit year.
        return String.format("%02X%02X-%02X-%02X %02X:%02X:%02X"
                ,recvBuff[20]
                ,recvBuff[21]
                ,recvBuff[22]
                ,recvBuff[23]
                ,recvBuff[24]
                ,recvBuff[25]
                ,recvBuff[26]);
    }

    private static byte GetHex(int val)
    {
        // Packs the last two decimal digits of val into BCD, with units in the low nibble and tens
        // in the high nibble; for example, 45 becomes 5 + 4*16 = 0x45. Hundreds and above are
        // dropped, so the year is split before the call.
        return (byte)(val % 10 + (((val - (val % 10)) / 10) % 10) * 16);
    }

    //----------------------------------------------------------
    public void SetControllerTime()
    {
        //下命令
        Reset();
        sendBuff[1] = 0x30;
        Calendar cal = Calendar.getInstance();
        // Century and two-digit year go in separate BCD bytes; Calendar counts months from 0,
        // hence the +1 below.
        sendBuff[8] = GetHex((cal.get(Calendar.YEAR) - cal.get(Calendar.YEAR) % 100) / 100);
        sendBuff[9] = GetHex(cal.get(Calendar.YEAR) % 100);
        sendBuff[10] = GetHex(cal.get(Calendar.MONTH) + 1);
        sendBuff[11] = GetHex(cal.get(Calendar.DATE));
        sendBuff[12] = GetHex(cal.get(Calendar.HOUR_OF_DAY));
        sendBuff[13] = GetHex(cal.get(Calendar.MINUTE));
        sendBuff[14] = GetHex(cal.get(Calendar.SECOND));
        SendUDPPackets();
    }

    public Long GetReasonFromRecvBuffer()
    {
        return getBytesFromRecvBuffer(27, 1);
    }

    //----------------------------------------------------------
    public boolean GetLastRecord()
    {
        //下命令
        Reset();
        sendBuff[1] = (byte)0xB0;
        // -1 is written as four 0xFF bytes at offsets 8 to 11.
        putBytesToSendBuffer(8, -1, 4);
        boolean sent = SendUDPPackets();
        if (sent)
        {
            // Prints the record type at offset 12 and the card number at offsets 16 to 19 of the
            // reply.
            System.out.println(String.format("RecordType: %1$d ", recvBuff[ 12] & 0xff));
            System.out.println(String.format("CardID: %1$d ", getBytesFromRecvBuffer(16, 4)));
            showBuffer(recvBuff);
        }
        return sent;
    }

    //----------------------------------------------------------
    public void showBuffer(byte[] buff)
    {
        for (int i = 0; i < WGPacketSize; i++)
        {
            System.out.print(String.format("%1$d:%2$d ", i, buff[i]));
        }
        System.out.println();
        for (int i = 0; i < WGPacketSize; i++)
        {
            System.out.print(String.format("%1$d ", buff[i]));
        }
        System.out.println();
    }

    //----------------------------------------------------------
    private boolean SendUDPPackets() {
        boolean result = false;
        try {
            //SEND
            InetAddress serverAddress = InetAddress.getByName(ControllerIP);
            System.out.println("Client: Start connecting\n");
            //SOCKET BOUND TO THE CONTROLLER PORT
            socket = new DatagramSocket(ControllerPort);
            //设置要发送的报文
            DatagramPacket packet = new DatagramPacket(sendBuff, sendBuff.length, serverAddress, ControllerPort);
            System.out.println("Client: Sending ‘"+new String(sendBuff)+"’\n");
            socket.send(packet);
            System.out.println("Client: Message sent\n");
            System.out.println("Client: Succeed!\n");
        }  catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 2,接收服务器端响应的数据
        while (socket!=null && !socket.isClosed()) {
            //RECEIVE
            DatagramPacket recpacket = new DatagramPacket(recvBuff, recvBuff.length);
            // 4,读取数据
            try {
                // Waits 400 ms for one reply; a timeout lands in the catch and leaves result
                // false.
                socket.setSoTimeout(400);
                // The reply is written straight into recvBuff, which Reset zeroed, so bytes past a
                // short reply read as 0.
                socket.receive(recpacket);
                System.out.println("Server: Message received: ‘"+new String(recpacket.getData())+"’\n");
                showBuffer(recpacket.getData());
                System.out.println("Server: IP "+ recpacket.getAddress()+"’\n");
                // result becomes true only when a packet actually arrives.
                result = true;
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                socket.close();
                System.out.println("Server: Failed to receive packets");
            }
            showBuffer(recvBuff);
            // 5,关闭资源
            socket.close();
        }
        System.out.println("End of UDP command!");
        return result;
    }
}
