/*
 * Sends one text command at a time to a device over TCP on a background thread and logs the
 * device's reply. A public method such as syncTime writes the command into the shared
 * FaceID_Command field, then starts a new thread that runs Connection. Connection connects, sends
 * that command plus a newline, reads one reply and logs it. When a password was given, both the
 * command and the reply pass through convert_msg with the 8-char key that the constructor derives
 * from it. The command must be set before its thread starts.
 */
package hk.com.dalnorix.ussfaceid;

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

public class HanvonFaceID {
	/**
	 * These defaults are replaced by the constructor's serial, address, port and password.
	 */
	private String FaceId_SN = "223100269";
	private String FaceID_IP = "192.168.14.120";
	private int FaceID_Port = 9922;
	private String FaceID_PWD = "PASSWORD_PLACEHOLDER";
	/**
	 * Filled by compute_key in the constructor, and only when the trimmed password is not empty.
	 */
	private char[] Compute_Key = new char[8];
	private String FaceID_Command = "";
	private String FaceID_Response = "";
	PrintWriter out;
	BufferedReader in;
	private String serverMessage;
	boolean result = false;
	private JSONObject json_read;
	private JSONObject json_write;
	private BufferedReader br;
	private BufferedWriter bw;
	/**
	 * Receive buffer, so one read takes at most 1024 chars.
	 */
	private char[] tmp = new char[1024];
	private Thread thread;
	/**
	 * Connect timeout in ms; reads use a separate 3000 ms timeout that is set after connecting.
	 */
	private final int timeoutMs = 300;
	private Runnable Connection = new Runnable() {
		@Override
		public void run() {
			result = false;
			Socket socket = new Socket();
			try {
				InetAddress serverAddr = InetAddress.getByName(FaceID_IP);
				SocketAddress sockaddr = new InetSocketAddress(serverAddr, FaceID_Port);
				Log.e("TCP Client", "C: Connecting...");
				if(socket.isConnected()) socket.close();
				socket.connect(sockaddr,timeoutMs);
				socket.setSoTimeout(3000);
				bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				if(socket != null	&& socket.isConnected()){
					String cmd = FaceID_Command;
					// The command is XORed with the key only when a password is set; the log line
					// below still shows the plain command.
					if(!FaceID_PWD.isEmpty()) cmd = convert_msg(FaceID_Command, 0);
					bw.write(cmd + "\n");
					bw.flush();
					Log.e("TCP Client", "C: Command Sent " + FaceID_Command);
					Log.e("TCP Client", "C: Reading Response Result.");
					// A single read returns whatever has arrived, up to 1024 chars, and throws if
					// no data comes within 3000 ms.
					int charsRead=br.read(tmp);
					if(charsRead!=-1){
						String msgGot = String.valueOf(tmp, 0, charsRead);
						// XOR is its own inverse, so the same call with the same key decodes the
						// reply.
						if(!FaceID_PWD.isEmpty()) msgGot=convert_msg(msgGot,0);
						Log.e("TCP Client", "C: Response Result Chars Count = " + charsRead);
						Log.e("TCP Client", "C: Response Result = " + msgGot);
					}
					bw.close();
					br.close();
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("text", "Socket連線=" + e.toString());
				// Closes the socket on any failure; an error while closing is ignored.
				try { socket.close(); } catch (Exception closeError) { }
			}
			thread.interrupt();
		}
	};

	public HanvonFaceID(String FaceId_SN, String FaceId_IP, int FaceID_Port, String FaceID_PWD) {
		FaceID_IP = FaceId_IP;
		this.FaceID_Port = FaceID_Port;
		this.FaceId_SN = FaceId_SN;
		// Trimmed, so a password made only of spaces counts as empty and messages go out
		// unencoded.
		this.FaceID_PWD = FaceID_PWD.trim();
		if(!this.FaceID_PWD.isEmpty()) Compute_Key = compute_key(this.FaceID_PWD);
	}

	/**
	 * Each char is XORed with key[i % 8], so the key repeats every 8 chars; for example, char 9
	 * uses key[1].
	 */
	private String convert_msg(String msg, int offset) {
		int len = msg.length();
		char[] src = msg.toCharArray();
		char[] result = new char[len];
		for(int i = 0; i < len; i++) {
			result[i] = (char) (src[i] ^ Compute_Key[i%8]);
		}
		return String.valueOf(result);
	}

	/**
	 * Key char i is password char i (or 0 past its end) plus 2^i >> 1, so the added factors are 0,
	 * 1, 2, 4, 8, 16, 32, 64. For example, "ab" gives key[0] = 'a' + 0 = 97, key[1] = 'b' + 1 = 99
	 * and key[2] = 0 + 2 = 2. Password chars after the 8th are ignored.
	 */
	private char[] compute_key(String passwd) {
		char[] result = new char[8];
		char[] pwd = passwd.toCharArray();
		for(int i = 0; i < 8; i++) {
			int key_factor = (int) Math.pow(2, i) >> 1;
			int c_ord = (i >= passwd.length() ? 0 : pwd[i]) + key_factor;
			result[i] = (char)c_ord;
		}
		return result;
	}

	private void reset()
	{
		this.FaceID_Command = "";
		this.FaceID_Response = "";
	}

	/**
	 * Sends the phone's current local date and time as yyyy-MM-dd and HH:mm:ss. Returns true as
	 * soon as the thread starts, before any reply arrives.
	 */
	public boolean syncTime()
	{
		this.reset();
		Date now = new Date();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String time = new SimpleDateFormat("HH:mm:ss").format(now);
		FaceID_Command = String.format("SetDateTime(date=\"%s\" time=\"%s\")", date, time);
		Log.d("FaceID_Command=", FaceID_Command);
		thread = new Thread(Connection);
		thread.start();
		return true;
	}

	/**
	 * Sends the same command as syncTime, but with the fixed date and time below instead of the
	 * clock.
	 */
	public boolean syncTimeFalse()
	{
		this.reset();
		String date = "2000-01-01";
		String time = "00:00:00";
		FaceID_Command = String.format("SetDateTime(date=\"%s\" time=\"%s\")", date, time);
		Log.d("FaceID_Command=", FaceID_Command);
		thread = new Thread(Connection);
		thread.start();
		return true;
	}

	/**
	 * Writes only when out has been set and reports no earlier error.
	 */
	public void sendMessage(final String message) {
		if (out != null && !out.checkError()) {
			out.println(message);
			out.flush();
		}
	}
}
