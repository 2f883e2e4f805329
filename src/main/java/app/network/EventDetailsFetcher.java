/*
 * Fetches and stores the detail paragraphs of one event. sendRequest builds the encrypted
 * ARGUMENTS value and submits it through RequestManager. When the answer arrives, parseResponse
 * deletes and re-inserts that event's rows inside one database transaction and records the time of
 * the fetch under a key per event. It returns null, so the delivered result carries no data and
 * callers read the database instead.
 */
package app.network;

import app.background.DiagnosticLog;
import app.messages.DatabaseManager;
import app.messages.EventInfoDao;
import de.dorsatro.campusnet.models.EventInfo;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * GETEVENTINFO for one event. The answer holds one mgns1:eventInfo (eventId, subject, description)
 * per description paragraph; it replaces the stored infos of that event.
 */
public class EventDetailsFetcher
extends CampusNetRequest
{
	private final String eventId;
	
	public EventDetailsFetcher(String eventId)
	{
		super("GETEVENTINFO");
		this.eventId = eventId;
	}
	
	@Override
	public Object parseResponse(Map<String, String> headers, String response)
	throws RequestException
	{
		EventInfoDao dao = new EventInfoDao(appContext);
		
		try
		{
			boolean eof = false;
			XmlPullParserFactory xmlFactoryObject =
				XmlPullParserFactory.newInstance();
			XmlPullParser myParser = xmlFactoryObject.newPullParser();
			
			ByteArrayInputStream xmlIS =
				new ByteArrayInputStream(response.getBytes("UTF-8"));
			myParser.setInput(xmlIS, "UTF-8");
			
			dao.open();
			
			// optimize the Database and improve performance
			DatabaseManager.getInstance(appContext).beginTransaction();
			
			// The delete happens inside the transaction, so it is committed together with the new
			// rows, and only once setTransactionSuccessful has run.
			dao.deleteByEventId(eventId);
			
			int event;
			String tag = "";
			EventInfo info = null;
			
			while (!eof)
			{
				event = myParser.next();
				switch (event)
				{
					case XmlPullParser.START_TAG:
						tag = myParser.getName();
						if (tag.equals("mgns1:eventInfo"))
						{
							info = new EventInfo();
							// The requested event id is the default; an mgns1:eventId child can
							// replace it.
							info.eventId = eventId;
						}
						break;
					case XmlPullParser.END_TAG:
						tag = myParser.getName();
						// A row is written only when its element closes, so an unclosed last
						// element is never stored.
						if (tag.equals("mgns1:eventInfo") && info != null)
						{
							dao.insert(info);
							info = null;
						}
						break;
					case XmlPullParser.TEXT:
						String text = myParser.getText();
						// tag still holds the name of the last start or end tag. Skipping empty
						// text keeps the whitespace between elements from overwriting a field.
						text = text.trim();
						if (info != null && text.length() > 0)
							switch (tag)
							{
								case "mgns1:eventId":
									info.eventId = text;
									break;
								case "mgns1:subject":
									info.strSubject = text;
									break;
								case "mgns1:description":
									info.strDescription = text;
									break;
							}
						break;
				}
				if (event == XmlPullParser.END_DOCUMENT) eof = true;
			}
			//if there is no parse error, set the transaction successful
			DatabaseManager.getInstance(appContext).setTransactionSuccessful();
			
			// Reached only after a full parse, so the key holds the time of this event's last
			// successful refresh.
			preferences.edit().putLong("EventInfo_Last_Update_" + eventId, System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure here, including an unsupported charset or a database error, becomes
			// UnableToParseData; the finally block still ends the transaction and releases the
			// DAO.
			throw new RequestException(RequestException.ErrorCode.UnableToParseData, "Error while parsing: " + e.getLocalizedMessage());
		}
		finally
		{
			//end transaction will make this optimization permanent if everything was successful
			DatabaseManager.getInstance(appContext).endTransaction();
			dao.release();
		}
		
		return null;
	}
	
	@Override
	public void sendRequest()
	{
		DiagnosticLog.logFineDetail("Request", "Sending request for GETEVENTINFO");
		
		// The plain argument list is the command, the session id, a fixed 000000 field and the
		// event id. Its MD5 is put in front of it before encryption.
		String requestArguments = "GETEVENTINFO," + CredentialStore.getInstance().get(
			"sessionid") + ",000000," + eventId;
		
		String encryptedArguments = CustomCrypto.encrypt(CustomCrypto.md5(
			requestArguments) + "," + requestArguments);
		
		Map<String, String> arguments = new HashMap<String, String>();
		// The encrypted text goes out with a "-A" prefix as the single ARGUMENTS parameter.
		arguments.put("ARGUMENTS", "-A" + encryptedArguments);
		
		String url = CampusNetVolleyRequest.buildUrl(arguments);
		CampusNetVolleyRequest request = new CampusNetVolleyRequest(this, url);
		
		RequestManager.getInstance().submitRequest(request, this);
	}
}
