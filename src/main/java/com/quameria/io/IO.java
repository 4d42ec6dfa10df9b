package com.quameria.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.naming.NoPermissionException;

/**
 * 文件和流读写
 */
public class IO {

    /**
     * 文件夹路径以一个分隔符结尾, 如 dl 和 dl/ 都得 dl/
     *
     * @param path 文件夹路径
     * @return 以分隔符结尾的路径
     */
    public static String fitPath(String path) {
        if (path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * 字节数据写入文件, 覆盖原文件, 不存在的父文件夹会被创建
     *
     * @param file 文件
     * @param data 数据
     * @throws IOException 写入失败
     * @throws NoPermissionException 文件已存在且不可写
     */
    public static void toFile(File file, byte[] data) throws IOException, NoPermissionException {
        try (OutputStream os = getOutputStream(file)) {
            os.write(data);
        }
    }

    /**
     * 获取文件输出流, 不存在的父文件夹会被创建
     *
     * @param file 文件
     * @return 输出流
     * @throws IOException 创建失败
     * @throws NoPermissionException 文件已存在且不可写
     */
    public static OutputStream getOutputStream(File file) throws IOException, NoPermissionException {
        if (file.exists() && !file.canWrite()) {
            throw new NoPermissionException("not allow to write file: " + file.getAbsolutePath());
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        return new FileOutputStream(file);
    }

    /**
     * 输入流全部写入输出流, 完成后关闭两个流
     *
     * @param is 输入流
     * @param os 输出流
     * @throws IOException 读写失败
     */
    public static void toOutputStream(InputStream is, OutputStream os) throws IOException {
        toOutputStream(is, os, (total, now) -> true);
    }

    /**
     * 输入流分段写入输出流, 每段写入后回调, 回调返回 false 时停止, 结束后关闭两个流
     *
     * @param is 输入流
     * @param os 输出流
     * @param callback 写入回调
     * @throws IOException 读写失败
     */
    public static void toOutputStream(InputStream is, OutputStream os, OnWriteCallback callback) throws IOException {
        try (is; os) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int now;
            while ((now = is.read(buffer)) != -1) {
                os.write(buffer, 0, now);
                total += now;
                if (!callback.handler(total, now)) {
                    break;
                }
            }
            os.flush();
        }
    }

    /**
     * 写入回调
     */
    public interface OnWriteCallback {

        /**
         * 每段写入后回调
         *
         * @param total 已写入的总字节数
         * @param now   本段写入的字节数
         * @return true 继续写入, false 停止
         */
        boolean handler(long total, long now);
    }
}
