/*
 * Collects an optional e-mail address and required feedback text, then posts them to a feedback
 * server off the UI thread. onCreate binds the two text fields that sendFeedback later reads. The
 * toolbar's send item runs sendFeedback and its home item closes the screen. While the post runs,
 * a progress dialog covers the screen; a non-empty reply closes the activity, and anything else
 * shows a network error and leaves the typed text for another try. The task runs on the thread
 * pool executor, so it does not queue behind other serial AsyncTasks.
 */
package net.ralnovik.lock4whatsapp.modules.feedback;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.utils.L;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class FeedbackActivity extends BaseActivity{
    EditText mEditContent;
    EditText mEditMail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.feedback);

        mEditMail= (EditText) findViewById(R.id.edit_email);
        mEditContent = (EditText) findViewById(R.id.edit_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items report true; any other item goes to the base class, and its result is
        // returned.
        boolean bSucc = true;
        if(item.getItemId()== R.id.action_send_feedback){
            sendFeedback();
        }else if(item.getItemId()==android.R.id.home){
            finish();
        }else{
            bSucc = super.onOptionsItemSelected(item);
        }
        return bSucc;
    }

    private void sendFeedback() {
        final String mail = mEditMail.getText().toString();
        final String content = mEditContent.getText().toString();

        // Only the content is required; an empty mail field is still sent, as an empty value.
        if(TextUtils.isEmpty(content)){
            Toast.makeText(FeedbackActivity.this, R.string.please_input_feedback_content, Toast.LENGTH_SHORT).show();
        }else{
            // submit
            new AsyncTask<Void, Void, String>(){

                // Held by the task so that onPostExecute can dismiss the dialog opened in
                // onPreExecute.
                ProgressDialog mProgressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the UI thread before doInBackground; the dialog is dismissed in
                    // onPostExecute on success and on failure alike.
                    mProgressDialog = ProgressDialog.show(FeedbackActivity.this, null, getString(R.string.waiting));
                }

                @Override
                protected String doInBackground(Void... params) {

                    // The body is a form: mail and content are percent-encoded as UTF-8, so that
                    // '&', '=' and '%' in them reach the server as typed.
                    return Utils.postURL("http://feedback.example/lock4whatsapp/feedback", String.format("mail=%s&content=%s", Uri.encode(mail), Uri.encode(content)).getBytes());
                }

                @Override
                protected void onPostExecute(String resp) {
                    mProgressDialog.dismiss();
                    // Any non-empty reply counts as success, and its content is not checked;
                    // TextUtils.isEmpty treats null and "" alike, so both are reported as a
                    // network failure.
                    if(!TextUtils.isEmpty(resp)){
                        Toast.makeText(FeedbackActivity.this, R.string.thank_for_feedback, Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(FeedbackActivity.this, R.string.network_failed, Toast.LENGTH_SHORT).show();
                    }
                    L.d(resp);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }


    }


}
