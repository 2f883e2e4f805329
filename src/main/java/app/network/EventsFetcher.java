/*
 * Fetches the course list for the stored actorType and rebuilds the events table from it.
 * sendRequest encrypts the argument string and submits it through RequestManager. parseResponse
 * then clears every event and inserts one per mgns1:event element inside one database transaction,
 * converting the numeric and boolean fields as it reads them, and then stamps Event_Last_Update.
 * It returns null, so the delivered result carries no data and callers read the database instead.
 */
package app.network;

import app.background.DiagnosticLog;
import app.messages.DatabaseManager;
import app.messages.EventDao;
import de.dorsatro.campusnet.models.Event;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * GETEVENTS for the stored actorType. The answer holds one mgns1:event per course, its children
 * named like the Event fields (booleans as true/false, creditPoints with a decimal comma); it
 * replaces all stored events.
 */
public class EventsFetcher
extends CampusNetRequest
{
	
	public EventsFetcher()
	{
		super("GETEVENTS");
	}
	
	@Override
	public Object parseResponse(Map<String, String> headers, String response)
	throws RequestException
	{
		EventDao dao = new EventDao(appContext);
		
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
			
			// The delete is part of the transaction, so the table is emptied for good only when
			// the whole answer has been parsed.
			dao.deleteAll();
			
			int event;
			String tag = "";
			Event item = null;
			
			while (!eof)
			{
				event = myParser.next();
				switch (event)
				{
					case XmlPullParser.START_TAG:
						tag = myParser.getName();
						// A new Event starts at each mgns1:event. Text outside such an element is
						// ignored, because item is null there.
						if (tag.equals("mgns1:event"))
							item = new Event();
						break;
					case XmlPullParser.END_TAG:
						tag = myParser.getName();
						// An event is inserted only when its element closes; a nested or unclosed
						// element is never stored.
						if (tag.equals("mgns1:event") && item != null)
						{
							dao.insert(item);
							item = null;
						}
						break;
					case XmlPullParser.TEXT:
						String text = myParser.getText();
						text = text.trim();
						// tag keeps the last start or end tag name. Skipping empty text keeps
						// indentation between elements from reaching a field.
						if (item != null && text.length() > 0)
							switch (tag)
							{
								case "mgns1:eventId":
									item.eventId = text;
									break;
								case "mgns1:courseDataId":
									item.courseDataId = text;
									break;
								case "mgns1:semesterId":
									item.semesterId = text;
									break;
								case "mgns1:semesterName":
									item.semesterName = text;
									break;
								case "mgns1:acceptedStatus":
									// Integer.valueOf throws on anything other than an optional
									// sign and digits, and that throw fails the whole parse and
									// the transaction with it.
									item.acceptedStatus = Integer.valueOf(text);
									break;
								case "mgns1:category":
									item.category = text;
									break;
								case "mgns1:creditPoints":
									// The server writes a decimal comma, so "7,5" becomes "7.5"
									// and then 7.5f. A grouping separator as well, such as
									// "1.234,5", would not parse.
									item.creditPoints = Float.parseFloat(text.replace(",", "."));
									break;
								case "mgns1:facultyName":
									item.facultyName = text;
									break;
								case "mgns1:hoursPerWeek":
									item.hoursPerWeek = Integer.valueOf(text);
									break;
								case "mgns1:infoPresent":
									// parseBoolean gives true only for "true" in any letter case;
									// any other text becomes false.
									item.infoPresent = Boolean.parseBoolean(text);
									break;
								case "mgns1:instructor":
									item.instructor = text;
									break;
								case "mgns1:language":
									item.language = text;
									break;
								case "mgns1:listener":
									item.listener = Boolean.parseBoolean(text);
									break;
								case "mgns1:materialPresent":
									item.materialPresent = Boolean.parseBoolean(text);
									break;
								case "mgns1:maxStudents":
									item.maxStudents = Integer.valueOf(text);
									break;
								case "mgns1:moduleName":
									item.moduleName = text;
									break;
								case "mgns1:moduleNumber":
									item.moduleNumber = text;
									break;
								case "mgns1:name":
									item.name = text;
									break;
								case "mgns1:number":
									item.number = text;
									break;
								case "mgns1:smallGroups":
									item.smallGroups = Boolean.parseBoolean(text);
									break;
								case "mgns1:smallGroupsMasterName":
									item.smallGroupsMasterName = text;
									break;
								case "mgns1:type":
									item.type = text;
									break;
							}
						break;
				}
				// END_DOCUMENT is checked after the switch, so the loop stops only once the whole
				// input has been read.
				if (event == XmlPullParser.END_DOCUMENT) eof = true;
			}
			//if there is no parse error, set the transaction successful
			DatabaseManager.getInstance(appContext).setTransactionSuccessful();
			
			// Reached only after a full parse, so the key records the last successful refresh of
			// all events.
			preferences.edit().putLong("Event_Last_Update", System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure becomes UnableToParseData; the finally block still ends the transaction
			// and releases the DAO.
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
		DiagnosticLog.logFineDetail("Request", "Sending request for GETEVENTS");
		
		// actorType comes from the preferences and is empty when it was never stored. The MD5 of
		// the plain list is put in front of it before encryption.
		String requestArguments = "GETEVENTS," + CredentialStore.getInstance().get(
			"sessionid") + ",000000," + preferences.getString("actorType",
			"");
		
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
