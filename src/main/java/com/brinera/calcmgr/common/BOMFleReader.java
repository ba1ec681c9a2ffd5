/*
 * Reads a whole file into a String and uses a leading byte-order mark, if present, to choose the
 * charset; the mark is stripped. The file is read in 1 MB chunks into memory. Only the first
 * non-empty chunk is checked for a mark; without one, the platform default charset decodes the
 * bytes.
 */
package com.brinera.calcmgr.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class BOMFleReader {
	private static byte EF = (byte) 0xEF;
	private static byte BB = (byte) 0xBB;
	private static byte BF = (byte) 0xBF;
	private static byte FF = (byte) 0xFF;
	private static byte FE = (byte) 0xFE;
	File file = null;

	public BOMFleReader(String filePath) {
		file = new File(filePath);
	}

	public BOMFleReader(File file) {
		this.file = file;
	}

	public String readFile() throws Exception {
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[1024 * 1024];
		int len = 0;
		boolean bomChecked = false;
		String enCoding = null;
		try {
			while ((len = in.read(buff)) != -1) {
				if (len > 0) {
					if (!bomChecked) {
						if(len >=3) {
							// FF FE followed by 00 00 is treated as UTF-32LE further down, so the
							// UTF-16 branch excludes it. When exactly three bytes were read, FF FE
							// always means UTF-16LE.
							if (buff[0] == EF && buff[1] == BB && buff[2] == BF) {
								enCoding = "UTF-8";
							out.write(buff, 3, len - 3);
						  } else if((buff[0] == FF && buff[1] == FE && !(len >= 4 && buff[2] == 0x00 && buff[3] == 0x00)) || (buff[0] == FE && buff[1] == FF)){
								// the BOM is stripped, so the byte order has to be named explicitly
								enCoding = buff[0] == FF ? "UTF-16LE" : "UTF-16BE";
							  out.write(buff, 2, len - 2);
							}else if (len >= 4 && ((buff[0] == FF && buff[1] == FE && buff[2] == 0x00 && buff[3] == 0x00)||
							          (buff[0] == 0x00 && buff[1] == 0x00 && buff[2] == FE && buff[3] == FF))){
							  enCoding = buff[0] == FF ? "UTF-32LE" : "UTF-32BE";
							  out.write(buff, 4, len - 4);
							} else {
							out.write(buff, 0, len);
						  }
						}else if(len >=2){
						  if((buff[0] == FF && buff[1] == FE) || (buff[0] == FE && buff[1] == FF)){
							  enCoding = buff[0] == FF ? "UTF-16LE" : "UTF-16BE";
							  out.write(buff, 2, len - 2);
							} else {
								out.write(buff, 0, len);
							}
						}else{
							out.write(buff, 0, len);
						}
						// The flag is set after the first non-empty read whatever it held, so a
						// mark is recognised only at the very start of the file.
						bomChecked = true;
					} else {
						out.write(buff, 0, len);
					}
				}
			}
			// Decoding happens only after all bytes are collected, so a multi-byte character split
			// across two chunks still decodes correctly.
			return enCoding == null ? out.toString() : out.toString(enCoding);
		} finally {
			FileUtils.close(in);
			FileUtils.close(out);
		}
	}

}
