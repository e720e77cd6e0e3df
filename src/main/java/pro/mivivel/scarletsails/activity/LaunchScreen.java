/*
 * Fetches one City object from Parse at launch, stores it through CityInfoHelper and opens Main.
 * If the fetch returns no object, a toast and a retry button appear, and the retry runs the same
 * fetch again.
 */
package pro.mivivel.scarletsails.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.ctrlplusz.anytextview.AnyButton;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import pro.mivivel.scarletsails.R;
import pro.mivivel.scarletsails.helpers.CityInfoHelper;

public class LaunchScreen extends AppCompatActivity {

    AnyButton retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        retry = (AnyButton) findViewById(R.id.retry);
        getCity();
    }

    /**
     * The retry button stays hidden while a fetch is running, so it cannot start a second one;
     * each failure sets its listener again.
     */
    private void getCity() {
        retry.setVisibility(View.INVISIBLE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("City");
        query.getInBackground("PPUhD2pszI", new GetCallback<ParseObject>() {
            public void done(ParseObject obj, ParseException e) {
                if (obj != null) {
                    CityInfoHelper.saveCity(obj, getApplicationContext());
                    Intent intent = new Intent(LaunchScreen.this, Main.class);
                    startActivity(intent);
                    // Finishing after starting Main keeps this screen out of the back stack.
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Нет интернет соединения", Toast.LENGTH_LONG).show();
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getCity();
                        }
                    });
                }
            }
        });
    }
}
