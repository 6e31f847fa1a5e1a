/*
 * Turns one NSP source file into the Java source of a page class. compile parses the file at the
 * given virtual path into a root node tree with NspParser, then passes that tree to a
 * RhinoNspGenerator, which writes the generated source under the work directory. main runs the
 * same parse-then-generate sequence against fixed local paths, printing the parsed tree verbosely
 * on success and the parser state plus the stack trace on failure.
 */
package jp.norsavia.firecat.nsp.rhino;

import java.io.File;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.nsp.NspParser;
import jp.norsavia.firecat.nsp.node.NspRootNodeImpl;

public class RhinoNspCompiler 
{
    public static void compile(String context_dir_real_path, String nsp_vitual_path, String weblet_file_name, String work_dir_path, String hostname_dir_path, String weblet_dir_relative_path, String src_package_name, boolean fg_do_compile_script)
    {
        NspParser nspParser = new NspParser();

        NspRootNodeImpl nspRootNodeImpl = null;
        // The virtual path becomes a File through FileManager, while the context directory is
        // passed on unchanged as a string.
        nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, FileManager.me.createFileObjWithRawPathUsingUri(nsp_vitual_path));

        // The flag decides which root generator is used: the compiled-script root generator when
        // true, the plain Rhino root generator when false.
        RhinoNspGenerator nspGenerator = new RhinoNspGenerator(fg_do_compile_script);
        nspGenerator.generateSrc(nspRootNodeImpl, weblet_file_name, work_dir_path, hostname_dir_path, weblet_dir_relative_path, src_package_name);
    }

    public static void main(String[] args)
    {
        NspParser nspParser = new NspParser();

        String context_dir_real_path = "/home/worker/Desktop/";
        NspRootNodeImpl nspRootNodeImpl = null;
        try
        {
            nspRootNodeImpl = nspParser.parseSrcFile(context_dir_real_path, new File(context_dir_real_path + "index.nsp"));
            
            nspRootNodeImpl.printTreeVerb(System.out);
        }
        catch(Exception e)
        {
            nspParser.printState(System.out);
            e.printStackTrace(System.out);
        }
        
        String weblet_file_name = "say_hello_nsp";
        String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
        String hostname_dir_path = "example_host";
        String weblet_dir_relative_path = "/form/";
        
        RhinoNspGenerator nspGenerator = new RhinoNspGenerator(true);
        // A null package name makes the generator emit no package line, so the page class lands in
        // the default package.
        nspGenerator.generateSrc(nspRootNodeImpl, weblet_file_name, work_dir_path, hostname_dir_path, weblet_dir_relative_path, null);
    }
}
