package com.jaltavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {

    @Test
    public void orderStartFillsTheForm() throws Exception {
        TestHost.start(TestHost.MERCHANT_KEY, "");
        JaltavioPay.makePayment(TestHost.order("cust-1"));
        ActJaltavioPay activity = TestHost.launched().get();
        Button pay = activity.findViewById(R.id.btn_pay);
        TestHost.waitFor(() -> pay.getText().toString().startsWith("Pay 25.50"));
        assertEquals("Pay 25.50 USD", pay.getText().toString());
        assertEquals("Jane Doe", ((EditText) activity.findViewById(R.id.edt_f_name)).getText().toString());
        assertEquals("San Francisco", ((EditText) activity.findViewById(R.id.edt_city)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pay).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txt_cty)).getText().length() > 0);
    }
}
