/*
 * Stand-in for OtpView's OtpTextView (in.aabhasjindal.otptextview, not served): the box that takes
 * a one-time code. Here one number field holds the code; setOTP and getOTP write and read it.
 */
package in.aabhasjindal.otptextview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

public class OtpTextView extends FrameLayout {

    private final EditText mOtp;

    public OtpTextView(Context context) {
        this(context, null);
    }

    public OtpTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OtpTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOtp = new EditText(context);
        mOtp.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(mOtp, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOTP(String otp) {
        mOtp.setText(otp);
    }

    public String getOTP() {
        return mOtp.getText().toString();
    }
}
