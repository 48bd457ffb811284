package components;

import org.junit.Test;

/**
 * The start: Starter run without the jar's manifest, so no module package is opened to it.
 */
public class StarterTest {

	@Test
	public void starterRunsWithoutOpenedModules() throws Exception {
		Starter.main(new String[0]);
	}
}
