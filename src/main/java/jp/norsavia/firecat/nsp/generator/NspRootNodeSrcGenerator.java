/*
 * For the root node, emits the frame of a generated handleRequest method. handleNode writes the
 * setup of request, response, output buffer, page contexts and a script evaluator whose global
 * object receives those objects as named members. It then opens an assignment to a static
 * server_script string, and the children's output follows. handleAfterChildNodes ends the
 * assignment, evaluates the script, flushes the output, and rethrows script exceptions as
 * ServerScriptRtException. Because the assignment runs only while server_script is null, the
 * script text is built on the first request and reused after that.
 */
package jp.norsavia.firecat.nsp.generator;

/**
 * <P>Title: NSP即行型ルートノード用ソースファイル生成クラス</P>
 */
public class NspRootNodeSrcGenerator extends ANodeSrcGenerator {
    /**
     * <P>オーバライド</P>
     */
    public void handleNode() {
        handleNodeWithJs();
        return;
    } // public void handleNode()

    private void handleNodeWithJs() {
            // Being static in the generated class, server_script is shared by every request
            // handled by that class.
            outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
            outBuildWriter.printlnRaw();
            outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
            outBuildWriter.printlnRaw("\t{");
            outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
            outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
            outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
            // resOut is the buffer that text-node output reaches through the script, since
            // ClientTextNodeSrcGenerator emits resOut.print calls.
            outBuildWriter.printlnRaw("\t\tNspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
            outBuildWriter.printlnRaw("\t\tPageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
            outBuildWriter.printlnRaw("\t\tPageExecContext pageExecContext = new PageExecContext();");
            outBuildWriter.printlnRaw("\t\tEvaluator globalEvaluator = null;");
            outBuildWriter.printlnRaw("\t\tJSGlobalObject global = null;");
            outBuildWriter.printlnRaw();
            // Each name in this array is registered with the evaluator by the loop below as a
            // mandatory extension.
            outBuildWriter.printlnRaw("\t\tString[] extensions = {\"FESI.Extensions.Database\"};");
            outBuildWriter.printlnRaw();
            outBuildWriter.printlnRaw("\t\ttry");
            outBuildWriter.printlnRaw("\t\t{");
            outBuildWriter.printlnRaw("\t\t\tglobalEvaluator = new Evaluator();");
            outBuildWriter.printlnRaw("\t\t\tglobal = new JSGlobalWrapper(globalEvaluator.getGlobalObject(), globalEvaluator);");
            outBuildWriter.printlnRaw();
            outBuildWriter.printlnRaw("\t\t\tfor(int i = 0; i < extensions.length; i++)");
            outBuildWriter.printlnRaw("\t\t\t{");
            outBuildWriter.printlnRaw("\t\t\tglobalEvaluator.addMandatoryExtension(extensions[i]);");
            outBuildWriter.printlnRaw("\t\t\t} // for(int i = 0; i < extensions.length; i++)");
            outBuildWriter.printlnRaw();
            // pageTagManager is not declared in the emitted method, so it has to be a member
            // visible to the generated class.
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"pageTagManager\", pageTagManager);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"pageExecContext\", pageExecContext);");
            outBuildWriter.printlnRaw();
            // These setMember names are how script code refers to the objects, e.g. resOut.print
            // in generated text lines.
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"request\", request);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"response\", response);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"resOut\", resOut);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"weppliContext\", weppliContext);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"pageContext\", pageContext);");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"sessionContext\", request.getSessionContext());");
            outBuildWriter.printlnRaw("\t\t\tglobal.setMember(\"motorUtils\", MotorUtilsStaticRef.getStaticRef());");
            outBuildWriter.printlnRaw();
            // currOut starts out as resOut in the page execution context.
            outBuildWriter.printlnRaw("\t\t\tpageExecContext.setAttr(\"currOut\", resOut);");
            outBuildWriter.printlnRaw();
            outBuildWriter.printlnRaw("\t\t\tif(server_script == null)");
            outBuildWriter.printlnRaw("\t\t\t{");
            // The statement is left open after "", and child output continues it. The ";" emitted
            // first in handleAfterChildNodesWithJs closes it, so that method must run after all
            // children.
            outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
    } // private void handleNodeWithJs()

    public void handleAfterChildNodes() {
        handleAfterChildNodesWithJs();
    }

    /**
     * JavaScript
     */
    public void handleAfterChildNodesWithJs() {
        outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
        outBuildWriter.printlnRaw("\t\t\t} // if(server_script == null)");
        // eval runs on every request, even when server_script was assigned on an earlier one.
        outBuildWriter.printlnRaw("\t\t\tglobal.eval(server_script);");
        outBuildWriter.printlnRaw("\t\t\tresOut.flush();");
        outBuildWriter.printlnRaw("\t\t} // try");
        outBuildWriter.printlnRaw("\t\tcatch(EcmaScriptException ese)");
        outBuildWriter.printlnRaw("\t\t{");
        // Both script exception types are wrapped in the same ServerScriptRtException before
        // leaving handleRequest.
        outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(ese);");
        outBuildWriter.printlnRaw("\t\t} // catch(EcmaScriptException ese)");
        outBuildWriter.printlnRaw("\t\tcatch(JSException jse)");
        outBuildWriter.printlnRaw("\t\t{");
        outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(jse);");
        outBuildWriter.printlnRaw("\t\t} // catch(JSException jse)");
        outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
    } // public void handleAfterChildNodesWithJs()
}
