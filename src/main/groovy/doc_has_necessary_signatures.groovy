/*
 * Checks whether the single file in a repository folder carries the required number of signatures.
 * It lists the folder's children over the CMIS Atom API with Basic auth and sorts the entry ids
 * into files and folders. If there is exactly one file, it sends that file's uuid to a
 * verification service through an HTTP proxy and compares the length of the returned JSON array
 * with appropriate_size. It returns the string 'true' or a message string, and rethrows any
 * exception as a RuntimeException.
 */
import javax.json.Json
import javax.json.JsonArray
import javax.json.JsonReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.commons.codec.binary.Base64
import org.apache.http.HttpHost
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.conn.params.ConnRoutePNames
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

public static String document_has_necessary_signatures(String alfresco_host, String container_folder_uuid, int appropriate_size, String alf_user, String alf_password)
{
	def file_uuid=''
	// Both values are trimmed, and the same Basic credentials are sent on both requests.
	def creds=alf_user.trim()+':'+alf_password.trim()

	// This prefix is stripped from file ids, so only the bare uuid is passed to the verification
	// service.
	def remove='workspace://SpacesStore/'
	List folder_list = new ArrayList()
  	List file_list = new ArrayList()
         
	HttpClient httpClient = new DefaultHttpClient()
	try
	{
		HttpGet http_get1 = new HttpGet("http://"+alfresco_host+":8080/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+container_folder_uuid.trim())
		String contentType1 = "application/atom+xml;type=entry;charset=UTF-8"
		http_get1.setHeader("Authorization", "Basic "+Base64.encodeBase64String(creds.getBytes()).trim())
		http_get1.setHeader("Content-type", contentType1)
		HttpResponse response1 = httpClient.execute(http_get1)
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance()
		// no external entities or DTDs are resolved while parsing the response
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
  		DocumentBuilder db = dbf.newDocumentBuilder()

		// The body is decoded as UTF-8 and re-encoded to UTF-8 bytes for the parser.
		String temp1 = EntityUtils.toString(response1.getEntity(), "utf-8")
		Document doc = db.parse(new InputSource(new ByteArrayInputStream(temp1.getBytes("utf-8"))))

		doc.getDocumentElement().normalize()
		// The factory is not namespace-aware by default, so this matches the literal prefixed tag
		// name.
		NodeList nList = doc.getElementsByTagName("atom:entry")
		for (int temp = 0; temp < nList.getLength(); temp++) 
		{
			Node node = nList.item(temp)
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element eElement = (Element) node
				// Only the first cmis:propertyId of each entry is read; an entry without one makes
				// item(0) null, and the resulting exception is rethrown below.
				NodeList idList = eElement.getElementsByTagName("cmis:propertyId")
				// ids with the workspace prefix go to the file list, the rest to the folder list
				if (idList.item(0).getTextContent().contains("workspace")==false)
					folder_list.add(idList.item(0).getTextContent().trim())
				else if(idList.item(0).getTextContent().contains("workspace")==true)
					file_list.add(idList.item(0).getTextContent().replace(remove,'').trim())
			}
		}
		// Zero files or two or more files both end with the message.
		if(file_list.size()==1)
			file_uuid = file_list.get(0).trim()
		else return 'Απρόσμενο Λάθος - Μη δυνατότητα εντοπισμού του Σχεδίου!!'	

		// The proxy is set after the first request, so only the verification call goes through it;
		// host and port come from system properties or the defaults.
		HttpHost proxy = new HttpHost(System.getProperty("moass.proxy.host", "10.1.20.68"), Integer.getInteger("moass.proxy.port", 3128), "http")  
		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy)
		// random_num gives each call a different URL.
		HttpGet http_get2 = new HttpGet(System.getProperty("moass.verify.url", "https://www.portal.example/intranet/moass/verify")+"?uuid="+ file_uuid.trim()+"&random_num="+Math.random())
		String contentType2 = "application/json;charset=UTF-8"
		http_get2.setHeader("Content-type", contentType2)
		http_get2.setHeader("Authorization", "Basic "+Base64.encodeBase64String(creds.getBytes()).trim())
		HttpResponse response2 = httpClient.execute(http_get2)
		String json=EntityUtils.toString(response2.getEntity())

		JsonReader jsonReader = Json.createReader(new StringReader(json))
		JsonArray signatures = jsonReader.readArray()

		// An empty array gives the unsigned message, so appropriate_size 0 never yields 'true';
		// with appropriate_size 3, an array of 2 gives the count message.
		if(signatures!=null && !signatures.isEmpty())
			if(signatures.size()==appropriate_size)
				return 'true'
			else
				return 'Δεν μπορείτε να προχωρήσετε στο επόμενο βήμα - Το Σχέδιο δεν διαθέτει τον απαιτούμενο αριθμό υπογραφών!!'
		else
			return 'Δεν μπορείτε να προχωρήσετε παρακάτω - Το έγγραφο δεν έχει υπογραφεί ψηφιακά!!'	
	} catch (Exception e) 
	{
		e.printStackTrace()
		// Only the message is kept; the original exception is not attached as the cause.
		throw new RuntimeException(e.getMessage())
	}
	finally
	{
		// This runs on every path, including the early returns.
		httpClient.getConnectionManager().shutdown()
	}
}
