/*
 * Minifies one JavaScript or CSS file into another with YUI Compressor, reading and writing UTF-8.
 * Both methods first call cmpFileEmpty, so an existing zero-length source produces no output at
 * all. A missing source passes that check and then fails when it is opened. Every exception is
 * caught and logged with the source path, so callers get no signal that compression failed. Parser
 * errors and warnings for JavaScript go to the error log through an anonymous ErrorReporter.
 */
package com.taldelor.smartforms.utils;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 压缩工具类
 */
public class CompressKitUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CompressKitUtil.class);

    /**
     * 压缩js文件
     *
     * @param path    原js文件
     * @param minPath 压缩后的js文件
     */
    public static void compreeJs(String path, String minPath) {
        Reader in = null;
        Writer out = null;
        InputStream input = null;
        OutputStream output = null;
        try {

            // cmpFileEmpty returns true for a non-empty file and also for a missing one.
            if (cmpFileEmpty(path)) {
                input = new FileInputStream(path);
                in = new InputStreamReader(input, "UTF-8");
                // The reporter is required by the compressor's constructor, which parses the
                // source at once, so syntax problems are reported here before any output is
                // opened.
                JavaScriptCompressor js = new JavaScriptCompressor(in, new ErrorReporter() {
                    @Override
                    public void error(String message, String sourceName,
                                      int line, String lineSource, int lineOffset) {
                        // When the offending source line is known, the message adds line, column
                        // and that source text.
                        if (StringUtils.isBlank(lineSource)) {
                            LOG.error("\n[ERROR] " + message);
                        } else {
                            String errmsg = "\n[ERROR] {0} (line={1}, col={2})\r\n error code: {3}";
                            LOG.error(MessageFormat.format(errmsg,
                                    message, line, lineOffset, lineSource));
                        }
                    }

                    @Override
                    public EvaluatorException runtimeError(String message,
                                                           String sourceName, int line, String lineSource,
                                                           int lineOffset) {
                        // The returned exception is thrown by the parser, which ends up in the
                        // catch block below.
                        error(message, sourceName, line, lineSource,
                                lineOffset);
                        return new EvaluatorException(message);
                    }

                    @Override
                    public void warning(String message, String sourceName,
                                        int line, String lineSource, int lineOffset) {
                        // A negative line number means the warning has no position, so only the
                        // message is logged.
                        if (line < 0) {
                            LOG.error("\n[WARNING] " + message);
                        } else {
                            LOG.error("\n[WARNING] " + line + ':' + lineOffset
                                    + ':' + message);
                        }
                    }
                });
                // munge shortens local variable names; semicolons are not all kept and
                // optimizations stay on.
                boolean munge = true;
                boolean verbose = false;
                boolean preserveAllSemiColons = false;
                boolean disableOptimizations = false;

                output = new FileOutputStream(minPath);
                out = new OutputStreamWriter(output, "UTF-8");
                // A line-break position of -1 means no line breaks are inserted into the output.
                js.compress(out, -1, munge, verbose, preserveAllSemiColons,
                        disableOptimizations);
                IOUtils.closeQuietly(input);

                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(output);
            }

        } catch (Exception e) {
            // The message is formatted with the source path so the failing file can be found in
            // the log.
            String errmsg = "js file compress failed!\r\n path={0}";
            LOG.error(MessageFormat.format(errmsg, path), e.toString());
        }
    }

    /**
     * 压缩css文件
     *
     * @param path    原css文件
     * @param minPath 压缩后的css文件
     */
    public static void compressCss(String path, String minPath) {
        Writer out = null;
        Reader in = null;
        InputStream input = null;
        OutputStream output = null;
        try {

            if (cmpFileEmpty(path)) {
                // The target is opened before the source, so a missing source leaves an empty
                // target file behind.
                output = new FileOutputStream(minPath);
                out = new OutputStreamWriter(output, "UTF-8");
                input = new FileInputStream(path);
                in = new InputStreamReader(input, "UTF-8");
                CssCompressor compressor = new CssCompressor(in);
                compressor.compress(out, -1);
                // The flush pushes buffered minified text into the file before the writer is
                // closed.
                out.flush();
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(input);
            }
        } catch (Exception e) {
            String errmsg = "css file compress failed!\r\n path={0}";
            LOG.error(MessageFormat.format(errmsg, path), e.toString());
        }

    }

    /**
     * 判断待压缩文件是否非空，仅当文件存在且长度为0时返回false
     *
     * @param path
     * @return
     */
    public static boolean cmpFileEmpty(String path) {
        // For a missing path, exists() is false, so the method returns true.
        File file = new File(path);
        if (file.exists() && file.length() == 0) {
            return false;
        }
        return true;
    }
}
