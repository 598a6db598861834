/*
 * Runs one shell command as root by starting su, writing the command and then exit to its input,
 * and returning what it printed to standard output. Lines are joined with no separator, so output
 * a then b returns as ab. On any exception, the text read so far (possibly empty) is returned.
 */
package com.zennenix.xclauncher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RootCmd {
	private static boolean mHaveRoot=false;	
	public static String execRootCmd(String cmd){
		String result="";
		DataOutputStream dos = null;
		DataInputStream dis = null;
		Process p = null;
		try {
			p=Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(p.getOutputStream());
			dis = new DataInputStream(p.getInputStream());
			XcLog.i("RootCmd",cmd);
			dos.writeBytes(cmd + "\n");
			dos.flush();
			// exit ends the su shell, so the read loop reaches end of stream and waitFor returns.
			dos.writeBytes("exit\n");
			dos.flush();
			String line = null;
			while ((line = dis.readLine()) != null) {
				XcLog.d("result", line);
				result+=line;
			}
			p.waitFor();
			}catch(Exception e){
				e.printStackTrace();
				} finally {
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
							}
					}
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException e) {
							e.printStackTrace();
							}
					}
					// Ends the shell even when a write or the wait failed, and closes its error stream.
					if (p != null) {
						p.destroy();
					}
				}
		return result;
		}
}
