package jp.norsavia.firecat.nsp;

import jp.norsavia.firecat.ServerProcess;

/** The same pages served by the FESI-based NSP end-point filter. */
class NspFesiPageTest extends NspPageTest
{
	@Override
	void configure(ServerProcess server) throws Exception
	{
		// Swaps the filter class in motor.xml before start, so every inherited test runs against
		// the FESI filter.
		server.edit("conf/motor.xml", "jp.norsavia.firecat.nsp.rhino.RhinoNspEndPointFilter", "jp.norsavia.firecat.nsp.NspEndPointFilter");
	}
}
