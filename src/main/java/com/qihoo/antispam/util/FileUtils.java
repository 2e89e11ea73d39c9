/*
 * Stream and file helpers built around one copy path: copy pushes an input stream into an output
 * stream through NIO channels and closes both, readBytes collects that copy in memory, and
 * readString and readFileText decode the bytes with the platform default charset.
 * writeFileAtomically writes to a sibling file with the suffix _temp and renames it onto the
 * target, while readFileContent reads a file with its own loop. The stream methods throw
 * IOException; the two path-based file methods swallow errors and return false or an empty string.
 */
package com.qihoo.antispam.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

public class FileUtils {

    /**
     * Recurses once per child, peeling off the first name: joinPath(/a, "b", "c") becomes
     * joinPath(/a/b, "c"), then joinPath(/a/b/c) with no children, which returns /a/b/c. A null
     * root gives null whatever the children are.
     */
    public static File joinPath(File root, String... children) {
        if (root == null) {
            return null;
        }

        if (children.length == 0) {
            return root;
        }

        return joinPath(new File(root, children[0]), Arrays.copyOfRange(children, 1, children.length));
    }
    /**
     * Input流转变成输出流
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed even when the transfer fails, so callers must not reuse either
        // stream afterwards.
        try {
            transfer(Channels.newChannel(input), Channels.newChannel(output));
        } finally {
            closeQuietly(input, output);
        }
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            copy(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            closeQuietly(byteArrayOutputStream, inputStream);
        }
    }

    /**
     * 关闭closeable对象
     * @param closeables
     */
    public static void closeQuietly(Closeable... closeables) {
        // Skips null entries and swallows IOException so each later closeable still gets closed;
        // any other exception type stops the loop and propagates.
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e){
            }
        }
    }

    /**
     * 从Inoutstream中流出来变成string类型
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static String readString(InputStream inputStream) throws IOException {
        return new String(readBytes(inputStream));
    }

    public static String readFileText(File file) throws IOException {
        // A missing file gives null here, whereas readFileContent returns an empty string for the
        // same case.
        if (!file.exists()) {
            return null;
        }
        FileInputStream inputStream = new FileInputStream(file);
        try {
            return new String(readBytes(inputStream));
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Channel之间的传输
     * @param rc
     * @param wc
     * @throws IOException
     */
    private static void transfer(ReadableByteChannel rc, WritableByteChannel wc) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(16 * 1024);
        // Each round reads into the buffer, flips it for writing, writes what the channel accepts,
        // then compacts so unwritten bytes move to the front and are kept for the next round.
        // After end of stream, a final flip and drain loop writes whatever is left.
        while (rc.read(bb) != -1) {
            ((Buffer) bb).flip();

            wc.write(bb);

            bb.compact();
        }
        ((Buffer) bb).flip();
        while (bb.hasRemaining()) {
            wc.write(bb);
        }

    }
    public static boolean writeFileAtomically(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            // The data goes to path plus _temp first, e.g. /data/a.cfg becomes /data/a.cfg_temp,
            // and is renamed onto path only after a full write and flush; the result is
            // renameTo's, and any throwable gives false.
            File file = new File(path + "_temp");
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file, false);
            out.write(data);
            out.flush();
            boolean rename = file.renameTo(new File(path));
            return rename;
        } catch (Throwable e) {
        } finally {
            closeQuietly(out);
        }
        return false;
    }

    public static String readFileContent(String path) {
        File file = new File(path);
        String data;

        if(!file.exists()){
            return "";
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int len = 0;
            // Reading stops when read returns 0 or -1; any failure deletes the file itself and
            // returns an empty string, just as a missing file does.
            while ((len = fileInputStream.read(buf)) > 0) {
                byteArrayOutputStream.write(buf, 0, len);
            }

            data = byteArrayOutputStream.toString();

        } catch (Throwable e) {
            file.delete();
            data = "";

        } finally {
            closeQuietly(fileInputStream, byteArrayOutputStream);
        }

        return data;
    }
}
