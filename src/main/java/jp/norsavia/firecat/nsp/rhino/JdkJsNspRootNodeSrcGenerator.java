/*
 * Emits Java source for the root of a generated page class that runs its server script through a
 * javax.script engine on each request. handleNode writes static fields and the start of
 * handleRequest, stopping inside an expression assigned to server_script. handleAfterChildNodes
 * closes that expression and emits the bindings, evaluation, flush and exception wrapping.
 * Whatever is written between the two calls therefore becomes the continuation of the string
 * expression. The two calls must bracket the child output in that order, or the generated class
 * will not compile.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.firecat.nsp.generator.ANodeSrcGenerator;

public class JdkJsNspRootNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		// Delegates to the JavaScript variant, which holds all of the emitted opening source.
		handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{
		// Static in the generated class, so the assembled script string is shared by every request
		// to that page.
		this.outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
		this.outBuildWriter.printlnRaw("\tprivate static CompiledScript compiledScript = null;");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		this.outBuildWriter.printlnRaw("\t{");
		this.outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		this.outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
		this.outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
		// These locals are created per request, and later bound into the script under the same
		// names.
		this.outBuildWriter.printlnRaw("\t\tNspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
		this.outBuildWriter.printlnRaw("\t\tPageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
		this.outBuildWriter.printlnRaw("\t\tPageExecContext pageExecContext = new PageExecContext();");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\t\ttry");
		this.outBuildWriter.printlnRaw("\t\t{");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw();
		// Registers the buffered writer as the current output, so other page code can look it up
		// through the exec context.
		this.outBuildWriter.printlnRaw("\t\t\tpageExecContext.setAttr(\"currOut\", resOut);");
		this.outBuildWriter.printlnRaw();
		// The script text is assembled only while the static field is still null, which is
		// normally on the first request.
		this.outBuildWriter.printlnRaw("\t\t\tif(server_script == null)");	
		this.outBuildWriter.printlnRaw("\t\t\t{");	
		// The line ends without a semicolon, so the script pieces emitted after this must continue
		// the concatenation.
		this.outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
	}
	
	@Override
	public void handleAfterChildNodes()
	{
		handleAfterChildNodesWithJs();
	}
	
	public void handleAfterChildNodesWithJs()
	{
		// Ends the string expression opened in handleNode and closes the first-request block.
		this.outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\t\t\t} // if(server_script == null)");
		this.outBuildWriter.printlnRaw();
		// The keys put here are the global names the script sees. pageTagManager is not declared
		// in the emitted method, so it must already be in scope in the generated class.
		this.outBuildWriter.printlnRaw("\t\t\tSimpleBindings localScriptBindings = new SimpleBindings();");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageTagManager\", pageTagManager);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageExecContext\", pageExecContext);");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"request\", request);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"response\", response);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"resOut\", resOut);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"weppliContext\", weppliContext);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"pageContext\", pageContext);");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"sessionContext\", request.getSessionContext());");
		this.outBuildWriter.printlnRaw("\t\t\tlocalScriptBindings.put(\"motorUtils\", MotorUtilsStaticRef.getStaticRef());");
		this.outBuildWriter.printlnRaw();
		// A new manager and "js" engine are created on every request, and the cached string is
		// evaluated again each time.
		this.outBuildWriter.printlnRaw("\t\t\tScriptEngineManager scriptEngineManager = new ScriptEngineManager();");
		this.outBuildWriter.printlnRaw("\t\t\tScriptEngine scriptEngine = scriptEngineManager.getEngineByName(\"js\");");
		this.outBuildWriter.printlnRaw("\t\t\tscriptEngine.eval(server_script, localScriptBindings);");
		this.outBuildWriter.printlnRaw();
		// Flushes the page output only after the script completes. An exception skips this flush.
		this.outBuildWriter.printlnRaw("\t\t\tresOut.flush();");
		this.outBuildWriter.printlnRaw("\t\t} // try");
		// Script failures leave handleRequest as ServerScriptRtException.
		this.outBuildWriter.printlnRaw("\t\tcatch(ScriptException se)");
		this.outBuildWriter.printlnRaw("\t\t{");
		this.outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(se);");
		this.outBuildWriter.printlnRaw("\t\t} // catch(ScriptException se)");
		this.outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");

	}

}
