/*
 * Emits Java source for a generated page class that compiles its server script once and then
 * reuses it on every request. handleNode writes static fields and the opening of handleRequest,
 * ending inside the string expression for server_script. The children's output must continue that
 * expression. handleAfterChildNodes then closes it and compiles it in the same guarded block.
 * Afterwards, each request gets fresh bindings, evaluates the shared CompiledScript and flushes.
 * The two methods must bracket the child output in that order for the emitted source to compile.
 */
package jp.norsavia.firecat.nsp.rhino;

import jp.norsavia.firecat.nsp.generator.ANodeSrcGenerator;

public class RhinoCompiledScriptNspRootNodeSrcGenerator extends ANodeSrcGenerator
{
	@Override
	public void handleNode()
	{
		// Delegates to the JavaScript variant that writes the opening part of the source.
		this.handleNodeWithJs();
	}
	private void handleNodeWithJs()
	{
		// Both fields are static in the generated class, so the script text and its compiled form
		// are shared across all requests to the page.
		this.outBuildWriter.printlnRaw("\tprivate static String server_script = null;");
		this.outBuildWriter.printlnRaw("\tprivate static CompiledScript compiledScript = null;");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\tpublic void handleRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");
		this.outBuildWriter.printlnRaw("\t{");
		this.outBuildWriter.printlnRaw("\t\tIWeppliContext weppliContext = getWebletConfig().getWeppliContext();");
		this.outBuildWriter.printlnRaw("\t\tIHttpWebletRequest request = iHttpWebletRequest;");
		this.outBuildWriter.printlnRaw("\t\tIHttpWebletResponse response = iHttpWebletResponse;");
		// These per-request locals become the script's bindings further down.
		this.outBuildWriter.printlnRaw("\t\tNspWritingBodyBufferImpl resOut = new NspWritingBodyBufferImpl(response, NspWritingBodyBufferImpl.DEFAULT_CHAR_BUFFER_SIZE);");
		this.outBuildWriter.printlnRaw("\t\tPageContextImpl pageContext = new PageContextImpl(weppliContext, request, response);");
		this.outBuildWriter.printlnRaw("\t\tPageExecContext pageExecContext = new PageExecContext();");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw("\t\ttry");
		this.outBuildWriter.printlnRaw("\t\t{");
		this.outBuildWriter.printlnRaw();
		this.outBuildWriter.printlnRaw();
		// Makes the buffered writer reachable as the current output through the exec context.
		this.outBuildWriter.printlnRaw("\t\t\tpageExecContext.setAttr(\"currOut\", resOut);");
		this.outBuildWriter.printlnRaw();
		// The guard tests compiledScript rather than server_script. If compile throws, the field
		// stays null and the next request rebuilds and recompiles the text.
		this.outBuildWriter.printlnRaw("\t\t\tif(compiledScript == null)");	
		this.outBuildWriter.printlnRaw("\t\t\t{");	
		// No semicolon here: the children's emitted lines must continue the concatenation.
		this.outBuildWriter.printlnRaw("\t\t\t\tserver_script = \"\" // SERVER_SCRIPT_START_MARKER");
	}
	
	@Override
	public void handleAfterChildNodes()
	{
		this.handleAfterChildNodesWithJs();
	}
	
	/**
	 * Closes the concatenation, then compiles it inside the same first-request block, so compiling
	 * happens only until a compiled script is stored.
	 */
	public void handleAfterChildNodesWithJs()
	{
		this.outBuildWriter.printlnRaw("\t\t\t\t; // SERVER_SCRIPT_END_MARKER");
		// The cast requires the engine found for "js" to implement Compilable, or the generated
		// code throws ClassCastException.
		this.outBuildWriter.printlnRaw("\t\t\t\tScriptEngineManager scriptEngineManager = new ScriptEngineManager();");
		this.outBuildWriter.printlnRaw("\t\t\t\tScriptEngine scriptEngine = scriptEngineManager.getEngineByName(\"js\");");
		this.outBuildWriter.printlnRaw("\t\t\t\tcompiledScript = ((Compilable) scriptEngine).compile(server_script);");
		this.outBuildWriter.printlnRaw();
		// Ends the guarded block. Every line after it runs on every request.
		this.outBuildWriter.printlnRaw("\t\t\t} // if(compiledScript == null)");
		this.outBuildWriter.printlnRaw();
		// Each request builds its own bindings, so request, response and output are never shared
		// through the cached script.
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
		// Runs the shared compiled script against this request's bindings only.
		this.outBuildWriter.printlnRaw("\t\t\tcompiledScript.eval(localScriptBindings);");
		this.outBuildWriter.printlnRaw();
		// Reached only when evaluation succeeds, so a script error leaves the buffered output
		// unflushed.
		this.outBuildWriter.printlnRaw("\t\t\tresOut.flush();");
		this.outBuildWriter.printlnRaw("\t\t} // try");
		// Compile and evaluation errors both fall in this try, so either surfaces as
		// ServerScriptRtException.
		this.outBuildWriter.printlnRaw("\t\tcatch(ScriptException ese)");
		this.outBuildWriter.printlnRaw("\t\t{");
		this.outBuildWriter.printlnRaw("\t\t\tthrow new ServerScriptRtException(ese);");
		this.outBuildWriter.printlnRaw("\t\t} // catch(ScriptException ese)");
		this.outBuildWriter.printlnRaw("\t} // public void handleHttpRequest(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse)");

	}

}
