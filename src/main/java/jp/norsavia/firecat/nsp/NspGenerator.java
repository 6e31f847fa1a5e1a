/*
 * Writes one Java source file for a parsed page tree. It prints the package line, a fixed import
 * block and a class that extends ANspPage. It then hands the tree's root to a node-specific
 * generator, which emits the class body. That generator is chosen by getNodeSrcGeneratorForNode
 * and given a new NspPageGenerationContext, which holds a back-reference to this generator, and a
 * ServerScriptStrBuildWriter over the same file writer. It must be configured before
 * generateNodeSrc runs.
 */
package jp.norsavia.firecat.nsp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.nsp.generator.ClientTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.INodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.IncludeSrcDirectiveNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.NspPageGenerationContext;
import jp.norsavia.firecat.nsp.generator.NspRootNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.PageDirectiveNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.PrintExpressionNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.PrintExpressionTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerCommentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFragmentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFunctionFragmentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFunctionTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerTagNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.UnknownNodeSrcGenerator;
import jp.norsavia.firecat.nsp.node.ClientTextNodeImpl;
import jp.norsavia.firecat.nsp.node.IncludeSrcDirectiveNodeImpl;
import jp.norsavia.firecat.nsp.node.NspRootNodeImpl;
import jp.norsavia.firecat.nsp.node.PageDirectiveNodeImpl;
import jp.norsavia.firecat.nsp.node.PrintExpressionNodeImpl;
import jp.norsavia.firecat.nsp.node.PrintExpressionTextNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerCommentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFragmentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFunctionFragmentNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptFunctionTextNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerScriptTextNodeImpl;
import jp.norsavia.firecat.nsp.node.ServerTagNodeImpl;
import jp.norsavia.util.xml.ADomNode;

public class NspGenerator
{
    /**
     * Appended to the weblet name to form the generated file name, e.g. say_hello_nsp becomes
     * say_hello_nsp.java.
     */
    public static String SRC_EXT = ".java";

    private String work_dir_path = "";

    private String hostname_dir_path = "";

    private String weblet_dir_relative_path = "";

    public NspGenerator() {}

    public boolean generateSrc(ADomNode aDomNode,
                               String nsp_weblet_name,
                               String work_dir_path,
                               String hostname_dir_path,
                               String weblet_dir_relative_path,
                               String src_package_name)
    {
        boolean ret_compilation_success = false;
        // The three path parts are joined with no separator added, so each must carry its own
        // slashes: "/work/" + "host_example" + "/form/" gives "/work/host_example/form/".
        String generation_dir_path = (new StringBuilder(String.valueOf(work_dir_path))).append(hostname_dir_path).append(weblet_dir_relative_path).toString();
        try {
            File generation_dir_pathFile = FileManager.me.createFileObjWithRawPathUsingUri(generation_dir_path);
            // Missing directories, parents included, are created before the file is opened; an
            // existing file with the same name is overwritten by the FileWriter below.
            if (!generation_dir_pathFile.exists()) {
                generation_dir_pathFile.mkdirs();
            }
            File generation_weblet_pathFile = FileManager.me.createFileObj(generation_dir_pathFile, (new StringBuilder(String.valueOf(nsp_weblet_name))).append(SRC_EXT).toString());
            // Auto-flush is on, so each println reaches the file; the writer is closed before this
            // method returns.
            PrintWriter filePrintWriter = new PrintWriter(new FileWriter(generation_weblet_pathFile), true);
            try {
            // A null package name leaves the generated class in the default package.
            if (src_package_name != null) {
                filePrintWriter.println((new StringBuilder("package ")).append(src_package_name).append(";").toString());
                filePrintWriter.println();
            }
            // These imports are emitted for every page, whether or not its body uses them.
            filePrintWriter.println("import FESI.jslib.JSException;");
            filePrintWriter.println("import FESI.jslib.JSGlobalObject;");
            filePrintWriter.println("import FESI.Data.JSGlobalWrapper;");
            filePrintWriter.println("import FESI.Exceptions.EcmaScriptException;");
            filePrintWriter.println("import FESI.Interpreter.Evaluator;");
            filePrintWriter.println();
            filePrintWriter.println("import jp.norsavia.weppli.IHttpWebletRequest;");
            filePrintWriter.println("import jp.norsavia.weppli.IHttpWebletResponse;");
            filePrintWriter.println("import jp.norsavia.weppli.WebletRtException;");
            filePrintWriter.println("import jp.norsavia.weppli.IWeppliContext;");
            filePrintWriter.println("import jp.norsavia.weppli.nsp.ANspPage;");
            filePrintWriter.println();
            filePrintWriter.println("import jp.norsavia.firecat.nsp.NspWritingBodyBufferImpl;");
            filePrintWriter.println("import jp.norsavia.firecat.nsp.ServerScriptRtException;");
            filePrintWriter.println("import jp.norsavia.firecat.page.PageContextImpl;");
            filePrintWriter.println("import jp.norsavia.firecat.page.PageExecContext;");
            filePrintWriter.println("import jp.norsavia.firecat.util.MotorUtilsStaticRef;");
            filePrintWriter.println();
            // The class name is the weblet name unchanged, which also matches the file name, so
            // the weblet name must be a valid Java identifier for the output to compile.
            filePrintWriter.println((new StringBuilder("public class ")).append(nsp_weblet_name).append(" extends ANspPage").toString());
            filePrintWriter.println("{");
            NspPageGenerationContext nspPageGenerationContext = new NspPageGenerationContext();
            nspPageGenerationContext.setNspGenerator(this);
            // The server-script flag is set only when the root is an NspRootNodeImpl; for any
            // other root the context keeps its default.
            if (aDomNode instanceof NspRootNodeImpl) {
                nspPageGenerationContext.setFg_contains_server_script(((NspRootNodeImpl)aDomNode).containsServerScriptOrVarExpressionInChild());
            }
            // configureNode must come before generateNodeSrc. The script writer wraps the same
            // PrintWriter, so its output interleaves in call order with lines printed here. It
            // splits script text into statements of at most 60000 characters, built on a variable
            // named server_script.
            INodeSrcGenerator iNodeSrcGenerator = getNodeSrcGeneratorForNode(aDomNode);
            iNodeSrcGenerator.configureNode(aDomNode, nspPageGenerationContext, new ServerScriptStrBuildWriter(filePrintWriter, "server_script", 60000));
            iNodeSrcGenerator.generateNodeSrc();
            // If a node generator throws, the finally block still closes the file, but this
            // closing brace is never written.
            filePrintWriter.println((new StringBuilder("} // public class ")).append(nsp_weblet_name).toString());
            } finally {
                filePrintWriter.close();
            }
        } catch (IOException ioe) {
            // I/O failures while creating or writing the file are rethrown unchecked, so callers
            // see a RuntimeException rather than a boolean result.
            throw new RuntimeException(ioe);
        }
        return ret_compilation_success;
    }

    /**
     * Returns a fresh generator chosen by the node's runtime type. The checks run in order and the
     * first match wins, so if one listed node class extends another, the earlier check decides. A
     * null node or any unlisted type falls through to UnknownNodeSrcGenerator.
     */
    public INodeSrcGenerator getNodeSrcGeneratorForNode(ADomNode aDomNode)
    {
        INodeSrcGenerator ret_nodeSrcGenerator = null;
        if (aDomNode instanceof ServerTagNodeImpl)
            ret_nodeSrcGenerator = new ServerTagNodeSrcGenerator();
        else
        if (aDomNode instanceof ServerScriptFragmentNodeImpl)
            ret_nodeSrcGenerator = new ServerScriptFragmentNodeSrcGenerator();
        else
        if (aDomNode instanceof ServerScriptTextNodeImpl)
            ret_nodeSrcGenerator = new ServerScriptTextNodeSrcGenerator();
        else
        if (aDomNode instanceof NspRootNodeImpl)
            ret_nodeSrcGenerator = new NspRootNodeSrcGenerator();
        else
        if (aDomNode instanceof ClientTextNodeImpl)
            ret_nodeSrcGenerator = new ClientTextNodeSrcGenerator();
        else
        if (aDomNode instanceof PrintExpressionTextNodeImpl)
            ret_nodeSrcGenerator = new PrintExpressionTextNodeSrcGenerator();
        else
        if (aDomNode instanceof PrintExpressionNodeImpl)
            ret_nodeSrcGenerator = new PrintExpressionNodeSrcGenerator();
        else
        if (aDomNode instanceof PageDirectiveNodeImpl)
            ret_nodeSrcGenerator = new PageDirectiveNodeSrcGenerator();
        else
        if (aDomNode instanceof ServerScriptFunctionFragmentNodeImpl)
            ret_nodeSrcGenerator = new ServerScriptFunctionFragmentNodeSrcGenerator();
        else
        if (aDomNode instanceof ServerScriptFunctionTextNodeImpl)
            ret_nodeSrcGenerator = new ServerScriptFunctionTextNodeSrcGenerator();
        else
        if (aDomNode instanceof ServerCommentNodeImpl)
            ret_nodeSrcGenerator = new ServerCommentNodeSrcGenerator();
        else
        if (aDomNode instanceof IncludeSrcDirectiveNodeImpl)
            ret_nodeSrcGenerator = new IncludeSrcDirectiveNodeSrcGenerator();
        else
            ret_nodeSrcGenerator = new UnknownNodeSrcGenerator();
        return ret_nodeSrcGenerator;
    }

    public static void main(String args[])
    {
        String nsp_weblet_name = "say_hello_nsp";
        String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
        String hostname_dir_path = "host_example";
        String weblet_dir_relative_path = "/form/";
    }
}
