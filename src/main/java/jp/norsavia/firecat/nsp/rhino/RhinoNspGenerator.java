/*
 * Writes the Java source of one NSP page class to a file under the work directory. generateSrc
 * creates the output directory and opens the file. It then writes the fixed imports and the class
 * header, and hands the body to the generator that getNodeSrcGeneratorForNode picks for the root
 * node, all sharing one NspPageGenerationContext and one ServerScriptStrBuildWriter.
 * getNodeSrcGeneratorForNode maps each node class to its generator. The constructor flag only
 * affects which generator the root node receives.
 */
package jp.norsavia.firecat.nsp.rhino;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.norsavia.firecat.file.FileManager;
import jp.norsavia.firecat.nsp.NspGenerator;
import jp.norsavia.firecat.nsp.ServerScriptStrBuildWriter;
import jp.norsavia.firecat.nsp.generator.ClientTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.INodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.IncludeSrcDirectiveNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.NspPageGenerationContext;
import jp.norsavia.firecat.nsp.generator.PageDirectiveNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.PrintExpressionNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.PrintExpressionTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerCommentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFragmentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFunctionFragmentNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptFunctionTextNodeSrcGenerator;
import jp.norsavia.firecat.nsp.generator.ServerScriptTextNodeSrcGenerator;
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

public class RhinoNspGenerator extends NspGenerator 
{
    /**
     * The extension is appended to the weblet name to form the output file name, e.g.
     * "say_hello_nsp" becomes "say_hello_nsp.java".
     */
    public static String SRC_EXT            = ".java";

    private String work_dir_path            = "";
    private String hostname_dir_path        = "";
    private String weblet_dir_relative_path = "";

    /**
     * Set once at construction and read only when a generator is chosen for an NspRootNodeImpl.
     */
    private boolean fg_do_compile_script    = false;

    public RhinoNspGenerator(boolean fg_do_compile_script)
    {
        this.fg_do_compile_script = fg_do_compile_script;
    }

    @Override
    public boolean generateSrc(ADomNode aDomNode, String nsp_weblet_name, String work_dir_path, String hostname_dir_path, String weblet_dir_relative_path, String src_package_name)
    {
        // Nothing in this method assigns the flag, so generateSrc returns false whenever it
        // returns normally.
        boolean ret_compilation_success = false;

        // The three parts are joined with no separator added, so the caller supplies the slashes.
        // E.g. ".../firecat_work/" + "example_host" + "/form/" gives
        // ".../firecat_work/example_host/form/".
        String generation_dir_path = work_dir_path + hostname_dir_path + weblet_dir_relative_path;

        //#### generation
        try
        {
            File generation_dir_pathFile = FileManager.me.createFileObjWithRawPathUsingUri(generation_dir_path);
            if(!generation_dir_pathFile.exists())
            {
                // mkdirs also creates any missing parent directories of the generation path.
                generation_dir_pathFile.mkdirs();
            }

            // The file sits directly inside the generation directory, and its name matches the
            // class name written below, as Java requires for a public class.
            File generation_weblet_pathFile = FileManager.me.createFileObj(generation_dir_pathFile, nsp_weblet_name + SRC_EXT);

            // A plain FileWriter replaces any existing file of the same name. Autoflush is on, so
            // each println pushes its line to the file.
            PrintWriter filePrintWriter = new PrintWriter(new FileWriter(generation_weblet_pathFile), true);
            // The finally block closes the writer even when a node generator throws part way
            // through, leaving a partly written file.
            try {

            // The package line is written only for a non-null name. It must come before the
            // imports for the generated source to compile.
            if(src_package_name != null)
            {
                filePrintWriter.println("package " + src_package_name + ";");
                filePrintWriter.println();
            }

            //#### import
            filePrintWriter.println("import java.lang.reflect.InvocationTargetException;");
            filePrintWriter.println();
            
            filePrintWriter.println("import javax.script.Bindings;");
            filePrintWriter.println("import javax.script.Compilable;");
            filePrintWriter.println("import javax.script.CompiledScript;");
            filePrintWriter.println("import javax.script.ScriptContext;");
            filePrintWriter.println("import javax.script.ScriptEngine;");
            filePrintWriter.println("import javax.script.ScriptEngineManager;");
            filePrintWriter.println("import javax.script.ScriptException;");
            filePrintWriter.println("import javax.script.SimpleBindings;");
            filePrintWriter.println();
            
            filePrintWriter.println("import org.mozilla.javascript.Context;");
            filePrintWriter.println("import org.mozilla.javascript.RhinoException;");
            filePrintWriter.println("import org.mozilla.javascript.Scriptable;");
            filePrintWriter.println("import org.mozilla.javascript.ScriptableObject;");
            filePrintWriter.println("import org.mozilla.javascript.WrapFactory;");
            filePrintWriter.println();

            filePrintWriter.println("import jp.norsavia.weppli.IHttpWebletRequest;");
            filePrintWriter.println("import jp.norsavia.weppli.IHttpWebletResponse;");
            filePrintWriter.println("import jp.norsavia.weppli.WebletRtException;");
            filePrintWriter.println("import jp.norsavia.weppli.IWeppliContext;");
            filePrintWriter.println("import jp.norsavia.weppli.nsp.ANspPage;");
            filePrintWriter.println();

            filePrintWriter.println("import jp.norsavia.firecat.nsp.NspWritingBodyBufferImpl;");
            filePrintWriter.println("import jp.norsavia.firecat.nsp.ServerScriptRtException;");
            filePrintWriter.println("import jp.norsavia.firecat.nsp.rhino.RhinoEcmaScriptException;");
            filePrintWriter.println("import jp.norsavia.firecat.nsp.rhino.RhinoNspWritingBodyBufferWrapper;");
            filePrintWriter.println("import jp.norsavia.firecat.nsp.rhino.RhinoUtils;");
            filePrintWriter.println("import jp.norsavia.firecat.page.PageContextImpl;");
            filePrintWriter.println("import jp.norsavia.firecat.page.PageExecContext;");
            filePrintWriter.println("import jp.norsavia.firecat.util.MotorUtilsStaticRef;");
            filePrintWriter.println();

            //#### class decl.
            filePrintWriter.println("public class " + nsp_weblet_name + " extends ANspPage");
            filePrintWriter.println("{");
            
            //#### code
            NspPageGenerationContext nspPageGenerationContext = new NspPageGenerationContext();
            nspPageGenerationContext.setNspGenerator(this);
            
            // Only a root node sets the server-script flag. For any other node type, the context
            // keeps whatever default it was created with.
            if(aDomNode instanceof NspRootNodeImpl)
            {
                nspPageGenerationContext.setFg_contains_server_script(((NspRootNodeImpl)aDomNode).containsServerScriptOrVarExpressionInChild());
            }
            
            // The top node's generator is picked by the same type mapping as any other node, so
            // the constructor flag decides here which root generator writes the body.
            INodeSrcGenerator iNodeSrcGenerator = getNodeSrcGeneratorForNode(aDomNode);

            // configureNode must run before generateNodeSrc, since it supplies the node, the
            // shared context and the output writer. The writer's name, "server_script", matches
            // the static field that the root generator declares in the page class.
            iNodeSrcGenerator.configureNode(aDomNode, nspPageGenerationContext, new ServerScriptStrBuildWriter(filePrintWriter, "server_script", 60000));
            iNodeSrcGenerator.generateNodeSrc();

            //#### class end
            filePrintWriter.println("} // public class " + nsp_weblet_name);
            } finally {
                filePrintWriter.close();
            }
        }
        catch(IOException ioe)
        {
            // IOException is rethrown unchecked, because generateSrc declares no checked
            // exceptions.
            throw new RuntimeException(ioe);
        }

        return ret_compilation_success;
    }

    @Override
    public INodeSrcGenerator getNodeSrcGeneratorForNode(ADomNode aDomNode)
    {
        INodeSrcGenerator ret_nodeSrcGenerator = null;

        // The checks run in this order and the first match wins, so a node class that extends
        // several of the listed types receives the generator of the earliest one.
        if(aDomNode instanceof ServerTagNodeImpl)
        {
            ret_nodeSrcGenerator = new RhinoServerTagNodeSrcGenerator();
        }
        else if(aDomNode instanceof ServerScriptFragmentNodeImpl)
        {
            ret_nodeSrcGenerator = new ServerScriptFragmentNodeSrcGenerator();
        }
        else if(aDomNode instanceof ServerScriptTextNodeImpl)
        {
            ret_nodeSrcGenerator = new ServerScriptTextNodeSrcGenerator();
        }
        else if(aDomNode instanceof NspRootNodeImpl)
        {
            // The flag is consulted only here, per root node. Each call returns a new generator
            // instance.
            if(fg_do_compile_script)
            {
                ret_nodeSrcGenerator = new RhinoCompiledScriptNspRootNodeSrcGenerator();
            }
            else
            {
                ret_nodeSrcGenerator = new RhinoNspRootNodeSrcGenerator();
            }
        }
        else if(aDomNode instanceof ClientTextNodeImpl)
        {
            ret_nodeSrcGenerator = new ClientTextNodeSrcGenerator();
        }
        else if(aDomNode instanceof PrintExpressionTextNodeImpl)
        {
            ret_nodeSrcGenerator = new PrintExpressionTextNodeSrcGenerator();
        }
        else if(aDomNode instanceof PrintExpressionNodeImpl)
        {
            ret_nodeSrcGenerator = new PrintExpressionNodeSrcGenerator();
        }
        else if(aDomNode instanceof PageDirectiveNodeImpl)
        {
            ret_nodeSrcGenerator = new PageDirectiveNodeSrcGenerator();
        }
        else if(aDomNode instanceof ServerScriptFunctionFragmentNodeImpl)
        {
            ret_nodeSrcGenerator = new ServerScriptFunctionFragmentNodeSrcGenerator();
        }
        else if(aDomNode instanceof ServerScriptFunctionTextNodeImpl)
        {
            ret_nodeSrcGenerator = new ServerScriptFunctionTextNodeSrcGenerator();
        }
        else if(aDomNode instanceof ServerCommentNodeImpl)
        {
            ret_nodeSrcGenerator = new ServerCommentNodeSrcGenerator();
        }
        else if(aDomNode instanceof IncludeSrcDirectiveNodeImpl)
        {
            ret_nodeSrcGenerator = new IncludeSrcDirectiveNodeSrcGenerator();
        }
        else
        {
            // Any node of an unlisted class falls back to the unknown-node generator. So does a
            // null node, since instanceof is false for null.
            ret_nodeSrcGenerator = new UnknownNodeSrcGenerator();
        }

        return ret_nodeSrcGenerator;
    }

    public static void main(String[] args)
    {
        String nsp_weblet_name = "say_hello_nsp";
        String work_dir_path = "/root/java/packages/firecat/firecat_home/work/firecat_work/";
        String hostname_dir_path = "example_host";
        String weblet_dir_relative_path = "/form/";
    }
}
