/*
 * Turns an NSP script into generated source in two steps: NspParser reads the script file into a
 * root node tree, then NspGenerator writes source from that tree into the work, host name and
 * weblet directories under the given package name. main is a fixed-path driver that parses one
 * file, prints the tree, and on failure prints the parser state and stack trace before still
 * running generation.
 */
package jp.norsavia.firecat.nsp;

import java.io.File;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.nsp.node.NspRootNodeImpl;

/**
 * NSPスクリプトをコンパイルします。
 */
public class NspCompiler {

  /**
   * コンストラクタ。
   */
  public NspCompiler() {}

  /**
   * 仮想パスで指定したNSPスクリプトをコンパイルします。
   */
  public static void compile( String context_dir_real_path , String nsp_vitual_path , String weblet_file_name , String work_dir_path , String hostname_dir_path , String weblet_dir_relative_path , String src_package_name ) {

    NspParser nspParser = new NspParser();
    NspRootNodeImpl nspRootNodeImpl = null;
    // The virtual path becomes a File through FileManager.me; the context directory is passed with
    // it to the parser.
    nspRootNodeImpl = nspParser.parseSrcFile( 
      context_dir_real_path,
      FileManager.me.createFileObjWithRawPathUsingUri( nsp_vitual_path ) );

    NspGenerator nspGenerator = new NspGenerator();
    // Nothing is caught here, so anything thrown by parsing or generation reaches the caller.
    nspGenerator.generateSrc( 
        nspRootNodeImpl , weblet_file_name , work_dir_path , hostname_dir_path , weblet_dir_relative_path , src_package_name );
  }

  public static void main( String[] args ) {

    NspParser nspParser = new NspParser();
    String context_dir_real_path = "/home/worker/Desktop/";
    NspRootNodeImpl nspRootNodeImpl = null;
    try {
      nspRootNodeImpl = nspParser.parseSrcFile( 
        context_dir_real_path,
        new File( "/home/worker/Desktop/index.nsp" ) );
      nspRootNodeImpl.printTreeVerb( System.out );
    }
    catch ( Exception e ) {
      nspParser.printState( System.out );
      e.printStackTrace( System.out );
    }

    String weblet_file_name = "say_hello_nsp";
    String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
    String hostname_dir_path = "sample_example";
    String weblet_dir_relative_path = "/form/";
    NspGenerator nspGenerator = new NspGenerator();
    // The package name argument is null in this run.
    nspGenerator.generateSrc( 
        nspRootNodeImpl , weblet_file_name , work_dir_path , hostname_dir_path , weblet_dir_relative_path , null );

  }

}
