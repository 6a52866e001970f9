/*
 * Runs document_has_necessary_signatures against the local stub on port 8080, after start points
 * the moass proxy and verify-URL properties at it; check fixes host and credentials, so tests vary
 * only the folder and the expected signature count.
 */
import static doc_has_necessary_signatures.document_has_necessary_signatures
import static org.junit.Assert.*
import org.junit.*

class SignaturesTest {
	static server

	@BeforeClass static void start() {
		server = AlfrescoStub.start()
		System.setProperty('moass.proxy.host', 'localhost')
		System.setProperty('moass.proxy.port', '8080')
		System.setProperty('moass.verify.url', 'http://localhost:8080/intranet/moass/verify')
	}

	@AfterClass static void stop() { server.stop(0) }

	static check(String folder, int size) { document_has_necessary_signatures('localhost', folder, size, 'user', 'pw') }

	@Test void draftWithItsSignaturesMayMoveOn() { assertEquals('true', check('signed', 2)) }

	@Test void otherDraftsGetTheirMessage() {
		assertTrue(check('signed', 3).contains('αριθμό υπογραφών'))
		assertTrue(check('unsigned', 2).contains('δεν έχει υπογραφεί'))
		assertTrue(check('two-drafts', 2).contains('εντοπισμού'))
		assertTrue(check('no-draft', 2).contains('εντοπισμού'))
	}

	// The stub answers 404 for a folder that is absent from its store.
	@Test(expected = RuntimeException) void unknownFolderThrows() { check('missing', 2) }
}
