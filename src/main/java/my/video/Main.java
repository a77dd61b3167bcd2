/*
 * Copies the login form into static fields of Declare when the login button is pressed, derives
 * KEY from the user name and password, then opens Videos. The Intent carries no extras, so Videos
 * can get these values only through Declare.
 */
package my.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class Main extends Activity {

	EditText address, username, password, port;
	CheckBox diaozhuang;
	Button login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		address = (EditText) findViewById(R.id.address);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		port = (EditText) findViewById(R.id.port);
		diaozhuang = (CheckBox) findViewById(R.id.diaozhuang);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Declare.address = address.getText().toString();
				Declare.username = username.getText().toString();
				Declare.password = password.getText().toString();
				Declare.port = port.getText().toString();
				Declare.diaozhuang = diaozhuang.isChecked();
				// KEY is Base64 of "username:password" with NO_WRAP, so no line break is added.
				// For admin and secret it is the same encoding IpCamera compares after its "Basic
				// " prefix.
				Declare.KEY = Base64.encodeToString(
						(Declare.username + ":" + Declare.password).getBytes(),
						Base64.NO_WRAP);
				startActivity(new Intent(Main.this, Videos.class));
			}
		});
	}
}
