package org.dalvevio.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the vendor's web site: serves the menu of a folder (menu.json) at
 * /frontend.<language>,2,powergrid,400,400.dll for any language, and the folder's other files
 * (the menu's icons) by name. The app reaches it as www.vendor.example through the hosts file
 * stubs/hosts. Run: java org.dalvevio.stubs.VendorSite <folder> [port]
 */
public class VendorSite extends NanoHTTPD {
	private final File m_xDir;

	public VendorSite(File p_xDir, int p_iPort) {
		super(p_iPort);
		m_xDir = p_xDir;
	}

	public static VendorSite start(File p_xDir, int p_iPort) throws IOException {
		VendorSite xSite = new VendorSite(p_xDir, p_iPort);
		xSite.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		return xSite;
	}

	@Override
	public Response serve(IHTTPSession p_xSession) {
		String sPath = p_xSession.getUri();
		String sName = sPath.matches("/frontend\\.\\w+,2,powergrid,400,400\\.dll") ? "menu.json" : sPath.substring(1);
		File xF = new File(m_xDir, sName);
		if (sName.contains("..") || !xF.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
		}
		try {
			byte[] aData = Files.readAllBytes(xF.toPath());
			String sMime = sName.endsWith(".png") ? "image/png" : "application/json";
			return newFixedLengthResponse(Response.Status.OK, sMime, new java.io.ByteArrayInputStream(aData), aData.length);
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
	}

	public static void main(String[] p_asArgs) throws Exception {
		int iPort = p_asArgs.length > 1 ? Integer.parseInt(p_asArgs[1]) : 80;
		start(new File(p_asArgs[0]), iPort);
		System.out.println("VendorSite serving " + p_asArgs[0] + " on port " + iPort);
		Thread.currentThread().join();
	}
}
