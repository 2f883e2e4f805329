/*
 * Fetches the exam list for the current session and rebuilds the local exam table from the XML
 * reply. sendRequest builds an encrypted argument string and hands it to RequestManager.
 * parseResponse runs inside one database transaction: it deletes all stored exams, then inserts
 * one Exam per studentExam or instructorExam element. Child element text goes either into the
 * current Exam or into date and time strings, which become Calendars when the element closes. Any
 * exception becomes an UnableToParseData RequestException and leaves the transaction unmarked.
 */
package app.network;

import app.background.DiagnosticLog;
import app.messages.DatabaseManager;
import app.messages.ExamDao;
import de.dorsatro.campusnet.models.Exam;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExamsRequest
extends CampusNetRequest
{
	
	public ExamsRequest()
	{
		super("GETEXAMS");
	}
	
	@Override
	public Object parseResponse(Map<String, String> headers, String response)
	throws RequestException
	{
		ExamDao dao = new ExamDao(appContext);
		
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
			
			// Clearing before parsing means the table ends up holding only the exams in this
			// reply. If parsing later throws, the transaction is never marked successful, so
			// endTransaction does not make the deletion permanent.
			dao.deleteAll();
			
			int event = myParser.getEventType();
			
			// tag holds the name of the last opened or closed element and decides where TEXT goes.
			// The four date and time strings collect values per exam and are reset after each
			// insert, so one exam's values never carry into the next.
			String tag = "", date = "", timeFrom = "", dueDate = "",
			timeTo = "";
			
			Exam exam = null;
			
			while (!eof)
			{
				
				event = myParser.next();
				switch (event)
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = myParser.getName();
						if (tag.equals("mgns1:studentExam") || tag.equals("mgns1:instructorExam"))
							exam = new Exam();
						break;
					case XmlPullParser.END_TAG:
						tag = myParser.getName();
						if (tag.equals("mgns1:studentExam") || tag.equals("mgns1:instructorExam"))
						{
							// Builds a dd.MM.yyyy'T'HH:mm string. A beginDate alone gets T00:00,
							// and a timeFrom replaces that time. 24:00 is mapped to 23:59 so the
							// hour stays inside the HH range; for example, timeFrom 24:00 on day D
							// gives D + T23:59.
							String dateString = "";
							if (date.length() > 0)
							{
								dateString = date + "T00:00";
								if (timeFrom.length() > 0)
								{
									if (timeFrom.equals("24:00"))
										timeFrom = "23:59";
									dateString = date + "T" + timeFrom;
								}
								
								try
								{
									exam.date = Calendar.getInstance();
									exam.date.setTime(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm").parse(dateString));
								}
								catch (Exception e)
								{
									// Date text that does not match the pattern gives the exam the
									// current time instead of failing the whole response.
									exam.date = Calendar.getInstance();
									e.printStackTrace();
								}
							}
							
							if (dueDate.length() > 0)
							{
								dateString = dueDate + "T00:00";
								if (timeTo.length() > 0)
								{
									if (timeTo.equals("24:00"))
										timeTo = "23:59";
									dateString = dueDate + "T" + timeTo;
								}
								
								try
								{
									exam.dueDate = Calendar.getInstance();
									exam.dueDate.setTime(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm").parse(dateString));
								}
								catch (Exception e)
								{
									exam.dueDate = Calendar.getInstance();
									e.printStackTrace();
								}
								
								// An exam with no beginDate but with a timeFrom gets its start on
								// the due day; for example, dueDate D with timeFrom 10:00 yields D
								// + T10:00.
								if (date.length() == 0 && timeFrom.length() > 0)
								{
									try
									{
										if (timeFrom.equals("24:00"))
											timeFrom = "23:59";
										exam.date = Calendar.getInstance();
										exam.date.setTime(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm").parse(dueDate + "T" + timeFrom));
									}
									catch (Exception e)
									{
										exam.date = Calendar.getInstance();
										e.printStackTrace();
									}
								}
							}
							
							dao.insertExam(exam);
							
							date = "";
							timeFrom = "";
							dueDate = "";
							timeTo = "";
						}
						break;
					case XmlPullParser.TEXT:
						String text = myParser.getText();
						// Whitespace between elements trims to empty and is skipped, as is any
						// text seen before the first exam element opens.
						text = text.trim();
						if (exam != null && text != null && text.length() > 0)
							switch (tag)
							{
								case "mgns1:context":
									exam.context = text;
									break;
								case "mgns1:contextType":
									exam.contextType = text;
									break;
								case "mgns1:beginDate":
									date = text;
									break;
								case "mgns1:dueDate":
									dueDate = text;
									break;
								case "mgns1:date":
									dueDate = text;
									break;
								case "mgns1:timeFrom":
									timeFrom = text;
									break;
								case "mgns1:timeTo":
									timeTo = text;
									break;
								case "mgns1:grade":
									try
									{
										// Accepts a decimal comma, so 1,7 becomes 1.7f.
										exam.grade = Float.parseFloat(text.replace(",", "."));
									}
									catch (Exception e)
									{
										// not a number, the grade stays unchanged
									}
									break;
								case "mgns1:gradeDescription":
									exam.gradeDescription = text;
									break;
								case "mgns1:examID":
									exam.examId = text;
									break;
								case "mgns1:instructorString":
									exam.instructor = text;
									break;
								case "mgns1:examName":
									exam.name = text;
									break;
								case "mgns1:semesterID":
									exam.semesterId = text;
									break;
								case "mgns1:semesterName":
									exam.semesterName = text;
									break;
								case "mgns1:status":
									exam.status = text;
									break;
								case "mgns1:statusSystem":
									// Unlike grade, non-numeric text here makes Integer.valueOf
									// throw, which ends the whole parse through the outer catch.
									exam.statusSystem = Integer.valueOf(text);
									break;
								case "mgns1:subject":
									exam.subject = text;
									break;
								case "mgns1:attempt":
									exam.attempt = Integer.valueOf(text);
									break;
								case "mgns1:particitpants":
									exam.participants = Integer.valueOf(text);
									break;
							}
						break;
				}
				// Checked after the switch so that the END_DOCUMENT event returned by next() stops
				// the loop.
				if (event == XmlPullParser.END_DOCUMENT) eof = true;
			}
			//if there is no parse error, set the transaction successful
			DatabaseManager.getInstance(appContext).setTransactionSuccessful();
			
			// Stamped only after a complete parse, since any exception jumps past this line.
			preferences.edit().putLong("Exam_Last_Update", System.currentTimeMillis()).apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RequestException(RequestException.ErrorCode.UnableToParseData, "Error while parsing: " + e.getLocalizedMessage());
		}
		finally
		{
			//end transaction will make this optimization permanent if everything was successful
			DatabaseManager.getInstance(appContext).endTransaction();
			dao.close();
		}
		
		// The exams are stored in the database rather than returned, and RequestManager adds no
		// response extra to its broadcast when the result is null.
		return null;
	}
	
	@Override
	public void sendRequest()
	{
		DiagnosticLog.logFineDetail("Request", "Sending request for GETEXAMS");
		
		// The plain argument list puts the session id and actorType between fixed fields. Its md5
		// and a comma are prepended before encryption, and the result is sent as the single
		// ARGUMENTS value with a -A prefix.
		String requestArguments = "GETEXAMS," + CredentialStore.getInstance().get(
			"sessionid") + ",000000," + preferences.getString("actorType",
			"");
		
		String encryptedArguments = CustomCrypto.encrypt(CustomCrypto.md5(
			requestArguments) + "," + requestArguments);
		
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("ARGUMENTS", "-A" + encryptedArguments);
		
		String url = CampusNetVolleyRequest.buildUrl(arguments);
		CampusNetVolleyRequest request = new CampusNetVolleyRequest(this, url);
		
		RequestManager.getInstance().submitRequest(request, this);
	}
}
