/*
 * Loads a compiled page class, first regenerating and recompiling it when the page file is newer
 * than the generated source or when the class file is missing. NspCompiler.compile runs first. An
 * external jikes or javac process then compiles the generated source path, using a class path
 * built from the running JVM and the jars under the application's WEPPLI_SHARE directory. Finally,
 * a new URLClassLoader over the work root instantiates the class.
 */
package jp.norsavia.firecat.nsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.loader.RepositoryFactory;
import jp.norsavia.firecat.logger.AppLogger;
import jp.norsavia.weppli.WebletRtException;
import jp.norsavia.weppli.nsp.INspPage;

public class NspPageLoader
{
    public static INspPage loadNspPage(URL nspUrl,
            String src_compiler,
            String work_dir_path,
            String work_dir_root_path,
            String context_dir_unresolved_real_path,
            String nsp_work_dir_full_class_path,
            String nsp_work_dir_full_src_path,
            String nsp_weblet_name,
            String hostname_in_package_name_format,
            String nsp_dir_relative_path,
            String src_package_name,
            ClassLoader contextClassLoader)
    {
        // Any failure below, including compile errors or a missing class, is logged, and the
        // method returns null.
        INspPage retNspPage = null;
        try {
            String nsp_virtual_path = "";
            boolean fg_file_found = false;
            boolean fg_do_compile = false;
            File nspWorkClassPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_class_path);
            // With a null URL nothing is found or compiled, and null is returned.
            if (nspUrl != null) {
                nsp_virtual_path = nspUrl.getPath();
                File nspPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_virtual_path);
                // Recompiles when the generated source is missing or not strictly newer than the
                // page, or when it is newer but the class file is absent. Example: with the page
                // modified at 100, the source at 200 and the class present, nothing is compiled;
                // with the page modified at 300, it is recompiled.
                if (nspPath.isFile()) {
                    File nspWorkSrcPath = FileManager.me.createFileObjWithRawPathUsingUri(nsp_work_dir_full_src_path);
                    if (nspWorkSrcPath.exists() && nspPath.lastModified() < nspWorkSrcPath.lastModified()) {
                        if (!nspWorkClassPath.exists())
                            fg_do_compile = true;
                    } else {
                        fg_do_compile = true;
                    }
                    fg_file_found = true;
                } else {
                    fg_file_found = false;
                }
            }
            if (fg_do_compile) {
                String motor_class_path = System.getProperty("java.class.path");
                String rt_class_path = (new StringBuilder(String.valueOf(System.getProperty("java.home")))).append("/lib/rt.jar").toString();
                String weppli_share_class_path = null;
                String weppli_share_lib_dir_path = FileManager.me.getAppHomePathStr();
                if (!weppli_share_lib_dir_path.endsWith("/")) {
                    weppli_share_lib_dir_path = (new StringBuilder(String.valueOf(weppli_share_lib_dir_path))).append("/").toString();
                }
                weppli_share_lib_dir_path = (new StringBuilder(String.valueOf(weppli_share_lib_dir_path))).append("sys/lib/WEPPLI_SHARE/").toString();
                String weppli_share_repository_lib_path_arr[] = RepositoryFactory.getJarPathsFromDir(null, weppli_share_lib_dir_path, true);
                int i = 0;
                // Joins the jar paths with ':' separators, e.g. a.jar and b.jar give
                // "a.jar:b.jar".
                for (int weppli_share_repository_lib_repository_count = weppli_share_repository_lib_path_arr.length; i < weppli_share_repository_lib_repository_count; i++)
                    if (i == 0) {
                        weppli_share_class_path = weppli_share_repository_lib_path_arr[i];
                    } else {
                        weppli_share_class_path = (new StringBuilder(String.valueOf(weppli_share_class_path))).append(":").append(weppli_share_repository_lib_path_arr[i]).toString();
                    }

                NspCompiler.compile(context_dir_unresolved_real_path, nsp_virtual_path, nsp_weblet_name, work_dir_path, hostname_in_package_name_format, nsp_dir_relative_path, src_package_name);
                String compilation_cmd = "";
                // Compiler names match case-insensitively. Any other name throws, which the catch
                // below turns into a logged failure and a null result; by then NspCompiler.compile
                // has already run.
                if (src_compiler.equalsIgnoreCase("jikes"))
                    compilation_cmd = (new StringBuilder("jikes +E -classpath ")).append(rt_class_path).append(":").append(motor_class_path).append(":").append(weppli_share_class_path).append(" ").append(nsp_work_dir_full_src_path).toString();
                else
                if (src_compiler.equalsIgnoreCase("javac"))
                    compilation_cmd = (new StringBuilder("javac -classpath ")).append(motor_class_path).append(":").append(weppli_share_class_path).append(" ").append(nsp_work_dir_full_src_path).toString();
                else
                    throw new WebletRtException((new StringBuilder("Unknow src compiler: ")).append(src_compiler).toString());
                AppLogger.out.printlnDebug((new StringBuilder("compilation_cmd: ")).append(compilation_cmd).toString());
                // Runtime.exec splits this command string on whitespace, so none of the paths in
                // it may contain spaces.
                Process compilationProcess = Runtime.getRuntime().exec(compilation_cmd);
                final InputStream compilationErrStream = compilationProcess.getErrorStream();
                // Both output streams are read at once, one on a helper thread, so the compiler
                // cannot stall on a full pipe before waitFor returns. The output is discarded, so
                // a failed compile shows up only when loading the class below fails.
                Thread errDrainThread = new Thread() {
                    public void run() { drainStream(compilationErrStream); }
                };
                errDrainThread.start();
                drainStream(compilationProcess.getInputStream());
                compilationProcess.waitFor();
            }
            if (fg_file_found) {
                String load_class_name = (new StringBuilder(String.valueOf(src_package_name))).append(".").append(nsp_weblet_name).toString();
                URL url_arr[] = new URL[1];
                URI tempUri = FileManager.me.createUriObj(work_dir_root_path);
                url_arr[0] = new URL("file", "", tempUri.toString());
                // A new loader is made on each call, so a recompiled class is read afresh rather
                // than reused from an earlier loader; newInstance needs a public no-argument
                // constructor.
                URLClassLoader urlClassLoader = new URLClassLoader(url_arr, contextClassLoader);
                retNspPage = (INspPage)urlClassLoader.loadClass(load_class_name).newInstance();
            }
        }
        catch (Exception exception) {
            // Restores the interrupt flag, which is cleared when waitFor is interrupted.
            if (exception instanceof InterruptedException)
                Thread.currentThread().interrupt();
            AppLogger.out.printlnDebug((new StringBuilder("nsp page load failed: ")).append(String.valueOf(exception)).toString());
        }
        return retNspPage;
    }

    /**
     * Reads to end of stream and discards the bytes; a read error ends the loop silently.
     */
    private static void drainStream(InputStream in)
    {
        byte buf[] = new byte[4096];
        try {
            while (in.read(buf) != -1) { }
        } catch (IOException ioexception) { }
    }
}
