/*
 * Sends phrases to a translation server and reports the results through listener callbacks.
 * execute stores the input and starts a Translate task. On a background thread that task fetches
 * an external machine translation and the server's own phrase translation; on the UI thread it
 * shows any error as a Toast, passes both strings to the translate listener and logs the request
 * with FlurryAgent. Rating and submission calls build a relative PHP path with its query string
 * and hand it to an ExecutePHP task that POSTs it.
 */
package cyneren.translator.database;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import cyneren.translator.Language;
import cyneren.translator.listeners.EndTranslateProcessListener;
import cyneren.translator.listeners.EndUploadNewPhraseProcessListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslateInterface {
  public static final String SERVER_NAME = "http://translate-server.example";
  private String input;

  private static String TEXT = "text";
  
  /**
   * Reused across rating calls; only the Rating key is written, so each event carries the latest
   * value.
   */
  private Map<String,String> ratingMap = new HashMap<String, String>();
  private String RATING_PARAM = "Rating";
  
  private Map<String,String> translationMap = new HashMap<String, String>();
  private String PHRASE_PARAM = "Phrase";
  private String SRC_LANG_PARAM = "Source Language";
  private String TRANS_LANG_PARAM = "Translation Language";
  private String BYU_RESP_PARAM = "BYU";
  private String GOOGLE_RESP_PARAM = "Google";
  
	private Language lang1;
	private Language lang2;
	private static int RESULT_OK;
	
	private EndUploadNewPhraseProcessListener endUploadNewPhraseListener;
	private EndTranslateProcessListener endTranslateListener;
	
	private Context context;
	
	private String soundPath;
	
	
	public TranslateInterface(Context c, Language lang1, Language lang2, EndUploadNewPhraseProcessListener listener1, EndTranslateProcessListener listener2) {
		this.context = c;
		this.lang1 = lang1;
		this.lang2 = lang2;
		this.input = "";
		this.endUploadNewPhraseListener = listener1;
		this.endTranslateListener = listener2;
	}
	
	/**
	 * Leaves both languages and both listeners null, so the languages must be set before
	 * translating or submitting, and completion callbacks need the missing listeners.
	 */
	public TranslateInterface(Context c)
	{
		this(c, null, null, null, null);
	}
	
	public void execute(String input)
	{
		// The Translate task reads this field when it runs rather than taking it as an argument,
		// so it is assigned before the task starts.
		this.input = input;
		new Translate().execute();
	}
	
	public Language getLanguage1()
	{
		return this.lang1;
	}
	
	public Language getLanguage2()
	{
		return this.lang2;
	}
	
	public void setLanguage1(Language l)
	{
		this.lang1 = l;
	}
	
	public void setLanguage2(Language l)
	{
		this.lang2 = l;
	}
	
	/**
	 * Written by the phrase server's response, or set empty when both languages match; it keeps
	 * its previous value if the phrase request fails, and is null before any translation has run.
	 */
	public String getSoundPath()
	{
		return this.soundPath;
	}
	
	
	/**
	 * typeRating equal to "text" selects ps=p and a "Rated Text" event; any other value selects
	 * ps=s and "Rated Sound". For example, rateUp true with output "hola" and "text" builds
	 * rate.php?rate=up&ps=p&phrase=hola.
	 */
	public void ratePhrase(boolean rateUp, String typeRating, String output)
	{
		String fileToExecute = "";
		
		if( typeRating.equals(TEXT ) ) // rating text
		{
			if( rateUp )
			{
				fileToExecute = "rate.php?rate=up&ps=p&phrase="+Uri.encode(output);
				ratingMap.put(RATING_PARAM, "up");
				
			}
			else
			{
				fileToExecute = "rate.php?rate=down&ps=p&phrase="+Uri.encode(output);
				ratingMap.put(RATING_PARAM, "down");
			}
			
			FlurryAgent.logEvent("Rated Text", ratingMap);
		}
		else // user is rating sound
		{
			if( rateUp )
			{
				fileToExecute = "rate.php?rate=up&ps=s&phrase="+ Uri.encode(output);
				ratingMap.put(RATING_PARAM, "up");
			}
			else
			{
				fileToExecute = "rate.php?rate=down&ps=s&phrase="+ Uri.encode(output);
				ratingMap.put(RATING_PARAM, "down");
			}
			
			FlurryAgent.logEvent("Rated Sound", ratingMap);
		}
		
		new ExecutePHP(fileToExecute).execute(); // do asynctask to rate the sound or text specified
	}
  
  
  /**
   * lang2 supplies transId and lang1 supplies srcId, so both must be set. The upload listener is
   * notified only when the POST did not throw, while the inherited onPostExecute shows the failure
   * Toast.
   */
  public void submitNewPhrase(String newPhrase, String origInput) throws UnsupportedEncodingException
	{		
		String fileToExecute = "submit.php?transPhrase="+Uri.encode(newPhrase)+"&srcPhrase="+Uri.encode(origInput)+"&transId="+lang2.getLangId()+"&srcId="+lang1.getLangId();
		
		new ExecutePHP(fileToExecute) {
		  
		  protected void onPostExecute(Void f) {
		    super.onPostExecute(f);
		    if (errorMessage == null)
		      endUploadNewPhraseListener.onUploadNewPhraseOver();
		  }
		}.execute();
	}
  
  /**
   * Builds the same request as the two-argument version with fromGoogle=1 appended, and notifies
   * the listener the same way.
   */
  public void submitNewPhrase(String newPhrase, String origInput, Boolean isFromGoogle) throws UnsupportedEncodingException
  {   
    String fileToExecute = "submit.php?transPhrase="+Uri.encode(newPhrase)+"&srcPhrase="+Uri.encode(origInput)+"&transId="+lang2.getLangId()+"&srcId="+lang1.getLangId() + "&fromGoogle=1";
    
    new ExecutePHP(fileToExecute) {
      
      protected void onPostExecute(Void f) {
        super.onPostExecute(f);
        if (errorMessage == null)
          endUploadNewPhraseListener.onUploadNewPhraseOver();
      }
    }.execute();
  }
	

	
	// translate input
	// translate the input and create strings for smalltalk translation "sTrans" and google translation "gTrans"
	private class Translate extends AsyncTask<Void, Void, Void> {
		
		boolean approved;
		
		String gTrans; // google's translation
		String sTrans; // smalltalk's translation
		/**
		 * "00" until a request fails. Codes starting with 1 come from the external translation
		 * request and codes starting with 2 from the phrase request; the second digit marks a
		 * JSON, I/O or URI failure. When both fail, the phrase request's values replace the
		 * earlier ones.
		 */
		String error;
		String errorMessage;
		
		public Translate()
		{
			this.gTrans = "";
			this.sTrans = "";
			error = "00";
			errorMessage = "";
		}
		
		/**
		 * Reads the whole response, joining lines with no separator, and expects JSON shaped as
		 * data.translations[0].translatedText. The &#39; and &quot; entities are turned back into
		 * ' and ".
		 */
		private String googleTranslate() throws JSONException, IOException, URISyntaxException
		{
			URL url = new URL(SERVER_NAME+"/translate/google.php?source=" + lang1.getTrans() + "&target=" + lang2.getTrans() + "&q=" + Uri.encode(input));
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("Referer", "https://app-studio.example");
			
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			
			JSONObject re = new JSONObject(builder.toString());
			
			return re.getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText").replaceAll("&#39;", "'").replaceAll("&quot;", "\"");
		}
		
		private JSONObject smalltalkTranslate() throws JSONException, IOException, URISyntaxException
		{
			
			URL url = new URL(SERVER_NAME+"/translate/phrases.php?srcId="+lang1.getLangId()+"&langId="+lang2.getLangId()+"&phrase="+Uri.encode(input));
			
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("Referer", "https://app-studio.example");
			
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			
			JSONObject json = new JSONObject(builder.toString());
			return json;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Identical languages skip both network calls and echo the input as both translations,
			// with no sound.
			if (lang1 == lang2) {
				this.sTrans = input;
				this.gTrans = input;
				soundPath = "";
			} else {
				
				try {
					gTrans = googleTranslate();
				} catch (JSONException e) {
					error = "11";
					errorMessage = "Bad server response from Google.\nCheck your internet connection.";
				} catch (IOException e) {
					error = "12";
					errorMessage = "Could not connect to server.\nCheck your internet connection.";
				} catch (URISyntaxException e) {
					error = "13";
					errorMessage = "Could not connect to server.\nCheck your internet connection.";
				}
				
				try {
					JSONObject json = smalltalkTranslate();
					sTrans = json.getString("phrase");
					// sTrans is assigned before these reads, so a response lacking approved keeps
					// the new phrase but leaves approved and soundPath unchanged.
					int aprvd = json.getInt("approved");
					      
					// get soundpath
					soundPath = json.getString("soundPath");
					
					if( aprvd == 1 )
					  this.approved = true;
					else
					  this.approved = false;
				} catch (JSONException e) {

					error = "21";
					errorMessage = "Bad server response.\nCheck your internet connection.";
				} catch (IOException e) {
					error = "22";
					errorMessage = "Could not connect to server.\nCheck your internet connection.";
				} catch (URISyntaxException e) {
					error = "23";
					errorMessage = "Could not connect to server.\nCheck your internet connection.";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (!error.equals("00")) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				RESULT_OK = 0;
				
			}
			
			// Called even after a failure, with an empty string for any translation that did not
			// arrive and approved false unless the phrase response set it.
			endTranslateListener.onTranslationOver(sTrans, gTrans, approved);
			
			translationMap.put(PHRASE_PARAM, input);
			translationMap.put(SRC_LANG_PARAM, lang1.getLangDescr());
			translationMap.put(TRANS_LANG_PARAM, lang2.getLangDescr());
			translationMap.put(BYU_RESP_PARAM, sTrans);
			translationMap.put(GOOGLE_RESP_PARAM, gTrans);
			
			FlurryAgent.logEvent("Translation", translationMap);
		}
	}
	
	/**
	 * Sends an empty-bodied POST to SERVER_NAME/translate/ followed by the given path, so all data
	 * travels in the query string. errorMessage stays null unless the request throws IOException,
	 * and subclasses check it in onPostExecute.
	 */
	private class ExecutePHP extends AsyncTask<Void, Void, Void> {
	  
	  private String fileToExecute;
	  String errorMessage;
	  
	  public ExecutePHP(String fileToExecute)
	  {
	    this.fileToExecute = fileToExecute;
	  }
	  
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(SERVER_NAME+"/translate/"+this.fileToExecute);
			
			
			try {
				
				// Execute HTTP Post Request
				httpclient.execute(httppost);
				
			} catch (IOException e) {
				errorMessage = "Could not connect to server.\nCheck your internet connection.";
			}
			httpclient.getConnectionManager().shutdown();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The response status and body are never read; only a thrown IOException counts as a
			// failure.
			if (errorMessage != null)
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
