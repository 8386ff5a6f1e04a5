/*
 * Sends one command over TCP to a device to set its date and time, and logs the reply. syncTime
 * puts the command text from the current clock into a shared field and starts a background thread
 * that runs Connection. Connection connects, writes the command as one line, reads one chunk of
 * the reply into the shared char buffer, logs it and closes. The outcome is only logged, and
 * syncTime returns before the network work has finished.
 */
package hk.com.dalnorix.ussfaceidnopwd;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class HanvonFaceIDNoPwd {
	
	BufferedReader in;
	PrintWriter out;
	private BufferedReader br;
	private BufferedWriter bw;
	private String FaceId_SN = "223100269";
	private String FaceID_IP = "192.168.14.202";
	private int FaceID_Port = 9922;
	private JSONObject json_write;
	private JSONObject json_read;
	private String FaceID_Command = "";
	private String FaceID_Response = "";
	private String serverMessage;
	boolean result = false;
	/**
	 * Holds at most 1024 chars per read, and only the first charsRead entries belong to the
	 * current reply.
	 */
	private char[] tmp = new char[1024]; 
	private final int timeoutMs;
	private Thread thread;

	public HanvonFaceIDNoPwd(String FaceId_SN, String FaceId_IP, int FaceID_Port) {
		
		// Connect timeout in milliseconds, passed to socket.connect.
		timeoutMs = 300;
		
		this.FaceID_IP = FaceId_IP;
		this.FaceID_Port = FaceID_Port;
		this.FaceId_SN = FaceId_SN;
	}

	private void reset() {
		FaceID_Command = "";
		FaceID_Response = "";

	}

	@SuppressLint("SimpleDateFormat")
	public boolean syncTime() {
		// Clears the command and response left over from an earlier call before the new command is
		// built.
		reset();
		Date now = new Date();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String time = new SimpleDateFormat("HH:mm:ss").format(now);

		
			FaceID_Command = String.format("SetDateTime(date=\"%s\" time=\"%s\")", date,
			time);

			Log.d("FaceID_Command=", FaceID_Command);

			// Runs on a separate thread because Android does not allow network I/O on the main
			// thread, and each call creates a new thread.
			thread = new Thread(Connection);
			thread.start();
			
		// Always returns true, whether the connection or the send later succeeds or fails.
		return true;
	}

	private Runnable Connection = new Runnable() {
		@Override
		public void run() {
			result = false;
			Socket socket = new Socket();
			
			try {
				InetAddress serverAddr = InetAddress.getByName(FaceID_IP);
				SocketAddress sockaddr = new InetSocketAddress(serverAddr, FaceID_Port);
				Log.e("TCP Client", "C: Connecting...");

				if (socket.isConnected()) {
					socket.close();
				}

				 

				// Waits at most 300 ms to connect and 3 s for the reply. A timeout lands in the catch below.
				socket.connect(sockaddr,timeoutMs);
				socket.setSoTimeout(3000);
				bw = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				br = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				if (socket != null && socket.isConnected()) {
					// The trailing newline ends the command line on the wire.
					bw.write(FaceID_Command + "\n");
					bw.flush();
					Log.e("TCP Client", "C: Command Sent " + FaceID_Command);

					Log.e("TCP Client", "C: Reading Response Result.");

					// A single read may return only part of the reply, and -1 means the peer
					// closed the stream without sending anything.
					int charsRead = br.read(tmp);
//返回的char[]长度是1024,可是读取到的内容远不足1024,这样打印出来的字符串就会有有一堆乱码，导致用这个字符串去解析json会出错
					if (charsRead != -1) {
						Log.e("TCP Client", "C: Response Result Chars Count = "
								+ charsRead);
						Log.e("TCP Client", "C: Response Result = "
								+ String.valueOf(tmp, 0, charsRead));

					}

					bw.close();
					br.close();
					socket.close();
					
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			 	Log.e("text", "Socket連線="+e.toString());
				// Errors while closing are ignored so the failure path still reaches the
				// interrupt.
				try { socket.close(); } catch (Exception closeError) { }
			}
			thread.interrupt();
		}
	};

	public void sendMessage(final String message) {
		// Prints the message as one line and flushes it, and does nothing when out is null or
		// checkError reports an earlier failure.
		if (out != null && !out.checkError()) {
			out.println(message);
			out.flush();
		}
	}

}
