// Stand-in for the Alfresco repository's CMIS children call and for the intranet
// signature-verification service with its proxy: one HTTP server on port 8080 over a store folder.
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.io.FileType

/**
 * Each entry in this children feed carries only one object-id property, and the feed is given
 * without credentials, whereas Alfresco's CMIS feed lists more properties and normally requires
 * login.
 */
class AlfrescoStub {
	static HttpServer start(String store = 'stubs/store') {
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0)
		server.createContext('/alfresco/api/-default-/public/cmis/versions/1.1/atom/children') { HttpExchange ex ->
			File folder = new File(store, query(ex).id)
			if (!folder.isDirectory()) return answer(ex, 404, '')
			def entries = folder.listFiles().collect { "<atom:entry><cmis:propertyId><cmis:value>${it.isFile() ? 'workspace://SpacesStore/' : ''}${it.name}</cmis:value></cmis:propertyId></atom:entry>" }
			answer(ex, 200, "<atom:feed>${entries.join()}</atom:feed>")
		}
		server.createContext('/intranet/moass/verify') { HttpExchange ex ->
			String uuid = query(ex).uuid
			File file = null
			new File(store).eachFileRecurse(FileType.FILES) { if (it.name == uuid) file = it }
			if (!file) return answer(ex, 404, '')
			def signatures = file.text =~ /\/Type\s*\/Sig\b/
			def offsets = []
			while (signatures.find()) offsets << signatures.start()
			answer(ex, 200, "[${offsets.join(',')}]")
		}
		server.start()
		server
	}

	static Map query(HttpExchange ex) {
		ex.requestURI.query.split('&').collectEntries { it.split('=', 2) as List }
	}

	static void answer(HttpExchange ex, int status, String body) {
		byte[] bytes = body.getBytes('UTF-8')
		ex.sendResponseHeaders(status, bytes.length ?: -1)
		ex.responseBody.write(bytes)
		ex.close()
	}

	static void main(String[] args) {
		start(*args)
		println 'Stand-in for Alfresco and the signature service listening on http://localhost:8080'
	}
}
