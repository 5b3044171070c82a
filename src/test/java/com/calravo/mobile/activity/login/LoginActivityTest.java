package com.calravo.mobile.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calravo.mobile.activity.AppHost;
import com.calravo.mobile.activity.MainActivity;
import com.calravo.mobile.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    @Test
    public void opensAsLaunchedWithFieldsAndButtons() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.edtLogUser));
        assertNotNull((EditText) activity.findViewById(R.id.edtLogPassword));
        for (int id : new int[] {R.id.btnLogin, R.id.btnSignUp, R.id.btnForgotPass}) {
            Button button = (Button) activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }

    @Test
    public void goodPasswordOpensMain() throws Exception {
        MainActivity main = AppHost.login(AppHost.PREPAID, AppHost.PASSWORD);
        AppHost.runStartedServices();
        assertNotNull(main.findViewById(R.id.edtKeyInput));
    }
}
