/*
 * Emits the request-handling method of the generated page class, split around the root node's
 * children. handleNode writes the static script fields, the start of handleRequest with its
 * per-request objects, and the opening of a string expression assigned to server_script.
 * handleAfterChildNodes closes that expression. It then writes code that evaluates the script with
 * Rhino inside a fresh scope holding the page objects, and finally closes the method. The emitted
 * text balances only when handleNode runs before handleAfterChildNodes on the same writer, and
 * anything written between the two calls ends up inside the server_script expression.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.firecat.nsp.generator.ANodeSrcGenerator;

public class RhinoNspRootNodeSrcGenerator extends ANodeSrcGenerator 
{
    public RhinoNspRootNodeSrcGenerator()
    {
    }

    @Override
    public void handleNode()
    {
        handleNodeWithJs();
    }

    private void handleNodeWithJs()
    {
        // The emitted fields are static, so the assembled script text belongs to the page class
        // and is built once, then reused by later requests.
        outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
        outBuildWriter.printlnRaw("\tprivate static CompiledScript compiledScript = null;");
        outBuildWriter.printlnRaw();

        outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
        outBuildWriter.printlnRaw("\t{");
        // These locals are created per request. The later putProperty calls expose them to the
        // script under the same names.
        outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
        outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
        outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
        // The response is written through this buffer rather than directly, and the emitted code
        // flushes it only after the script has run.
        outBuildWriter.printlnRaw("\t\tNspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
        outBuildWriter.printlnRaw("\t\tPageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
        outBuildWriter.printlnRaw("\t\tPageExecContext pageExecContext = new PageExecContext();");
        outBuildWriter.printlnRaw();

        outBuildWriter.printlnRaw("\t\ttry");
        outBuildWriter.printlnRaw("\t\t{");
        outBuildWriter.printlnRaw();
        
        outBuildWriter.printlnRaw();

        // The response buffer is recorded under "currOut" in the execution context, which the
        // script can reach as pageExecContext.
        outBuildWriter.printlnRaw("\t\t\tpageExecContext.setAttr(\"currOut\", resOut);");
        outBuildWriter.printlnRaw();
        
        //==== server_script
        outBuildWriter.printlnRaw("\t\t\tif(server_script == null)");
        outBuildWriter.printlnRaw("\t\t\t{");
        
        // The statement deliberately has no semicolon. Starting from "" lets whatever is emitted
        // next continue the expression, and the end handler terminates it.
        outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
    }
    
    @Override
    public void handleAfterChildNodes()
    {
        handleAfterChildNodesWithJs();
    }

    public void handleAfterChildNodesWithJs()
    {
        // This lone semicolon ends the assignment opened by handleNode's emitted line, after all
        // child output.
        outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
        outBuildWriter.printlnRaw();

        //==== if(server_script == null)
        outBuildWriter.printlnRaw("\t\t\t} // if(server_script == null)");
        outBuildWriter.printlnRaw();

        //==== javaScript
        outBuildWriter.printlnRaw("\t\t\tContext jsContext = Context.enter();");
        // Optimization level -1 makes Rhino interpret the script instead of compiling it to Java
        // bytecode.
        outBuildWriter.printlnRaw("\t\t\tjsContext.setOptimizationLevel(-1);");
        outBuildWriter.printlnRaw();

        outBuildWriter.printlnRaw("\t\t\ttry");
        outBuildWriter.printlnRaw("\t\t\t{");

        // A new scope is created for every request, so global variables set by one run of the
        // script are not visible to the next.
        outBuildWriter.printlnRaw("\t\t\t\tScriptable jsScope = jsContext.initStandardObjects();");
        outBuildWriter.printlnRaw();

        // Rhino's defineClass declares IllegalAccessException, InstantiationException and
        // InvocationTargetException, which is why the emitted catch blocks below handle exactly
        // those three.
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.defineClass(jsScope, jp.norsavia.firecat.nsp.rhino.fesiext.Database.class);");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.defineClass(jsScope, jp.norsavia.firecat.nsp.rhino.fesiext.RowSet.class);");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"RhinoUtils\", Context.javaToJS(RhinoUtils.instance, jsScope));");
        outBuildWriter.printlnRaw();
        
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageTagManager\", Context.javaToJS(pageTagManager, jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageExecContext\", Context.javaToJS(pageExecContext, jsScope));");
        outBuildWriter.printlnRaw();

        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"request\", Context.javaToJS(request, jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"response\", Context.javaToJS(response, jsScope));");
        // The script receives resOut through the wrapper class, so it can call only the methods
        // that wrapper exposes.
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"resOut\", Context.javaToJS(new RhinoNspWritingBodyBufferWrapper(resOut), jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"weppliContext\", Context.javaToJS(weppliContext, jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"pageContext\", Context.javaToJS(pageContext, jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"sessionContext\", Context.javaToJS(request.getSessionContext(), jsScope));");
        outBuildWriter.printlnRaw("\t\t\t\tScriptableObject.putProperty(jsScope, \"motorUtils\", Context.javaToJS(MotorUtilsStaticRef.getStaticRef(), jsScope));");
        outBuildWriter.printlnRaw();

        outBuildWriter.printlnRaw("\t\t\t\tjsContext.evaluateString(jsScope, server_script, \"server_script\", 1, null);");
        outBuildWriter.printlnRaw();

        //==== end try
        outBuildWriter.printlnRaw("\t\t\t} // try");
        
        outBuildWriter.printlnRaw("\t\t\tcatch(IllegalAccessException iae)");
        outBuildWriter.printlnRaw("\t\t\t{");
        outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(iae);");
        outBuildWriter.printlnRaw("\t\t\t} // catch(IllegalAccessException iae)");
        outBuildWriter.printlnRaw("\t\t\tcatch(InstantiationException ie)");
        outBuildWriter.printlnRaw("\t\t\t{");
        outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(ie);");
        outBuildWriter.printlnRaw("\t\t\t} // catch(InstantiationException ie)");
        outBuildWriter.printlnRaw("\t\t\tcatch(InvocationTargetException ite)");
        outBuildWriter.printlnRaw("\t\t\t{");
        outBuildWriter.printlnRaw("\t\t\t\tthrow new ServerScriptRtException(ite);");
        outBuildWriter.printlnRaw("\t\t\t} // catch(InvocationTargetException ite)");

        //==== finally end try
        outBuildWriter.printlnRaw("\t\t\tfinally");
        outBuildWriter.printlnRaw("\t\t\t{");
        outBuildWriter.printlnRaw("\t\t\t\tContext.exit();");
        outBuildWriter.printlnRaw("\t\t\t} // finally");
        outBuildWriter.printlnRaw();
        
        // The flush is emitted after the inner try, so it is reached only when the script finishes
        // without an exception.
        outBuildWriter.printlnRaw("\t\t\tresOut.flush();");

        //==== end try
        outBuildWriter.printlnRaw("\t\t} // try");
        
        //==== catch
        outBuildWriter.printlnRaw("\t\tcatch(RhinoException re)");
        outBuildWriter.printlnRaw("\t\t{");
        outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(new RhinoEcmaScriptException(re, re.lineNumber()));");
        outBuildWriter.printlnRaw("\t\t} // catch(RhinoException re)");
        
        //==== handleRequest end
        outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
    }
}
