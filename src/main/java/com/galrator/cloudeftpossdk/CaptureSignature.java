package com.galrator.cloudeftpossdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.galrator.cloudeftpossdk.utils.SignaturePath;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Screen on which the customer signs with a finger during a transaction. Accepting sends the
 * signature to the PINpad as a PNG and saves the strokes for the transaction's result;
 * cancelling (or Back) sends the cancelled state with no image.
 */
public class CaptureSignature extends BaseActionBarActivity {

    private static final Logger log = LoggerFactory.getLogger(CaptureSignature.class);

    /** States sent with WedgeAPI.SetSignatureImage. */
    static final String SIGNATURE_ACCEPTED = "accepted";
    static final String SIGNATURE_CANCELLED = "cancelled";

    /** App file that WedgeAPI's signature check reads the SignaturePath back from. */
    static final String SIGNATURE_FILE = "signature.path";

    private SignatureView mSignatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_signature);
        setTitle(R.string.signature_title);
        // The Up button would leave without answering the PINpad; Back cancels instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Prevent screen from dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSignatureView = new SignatureView(this);
        FrameLayout area = (FrameLayout) findViewById(R.id.signature_area);
        area.addView(mSignatureView);

        Button clear = (Button) findViewById(R.id.signature_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clear();
            }
        });

        Button cancel = (Button) findViewById(R.id.signature_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        Button accept = (Button) findViewById(R.id.signature_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
    }

    /**
     * Back cancels the signature, so the transaction gets its answer.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        log.info("Signature cancelled");
        WedgeAPI.GetWedgeAPI().SetSignatureImage(SIGNATURE_CANCELLED, null);
        finish();
    }

    /**
     * Saves the path first, so it is in place when the transaction completes, then sends the
     * PNG of the strokes.
     */
    private void accept() {
        log.info("Signature accepted");
        SignaturePath path = mSignatureView.getPath();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        path.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        path.setPosReference(WedgeAPI.GetWedgeAPI().getCurrentPosReference());
        ObjectOutputStream objectStream = null;
        try {
            objectStream = new ObjectOutputStream(openFileOutput(SIGNATURE_FILE, MODE_PRIVATE));
            objectStream.writeObject(path);
        } catch (IOException e) {
            log.error(e.getMessage());
            log.error(Log.getStackTraceString(e));
        } finally {
            IOUtils.closeQuietly(objectStream);
        }

        WedgeAPI.GetWedgeAPI().SetSignatureImage(SIGNATURE_ACCEPTED, base64);
        finish();
    }

    /**
     * Records touch strokes into a SignaturePath and draws them.
     */
    static class SignatureView extends View {

        private final Paint mPaint = SignaturePath.newPaint();
        private SignaturePath mPath = new SignaturePath();

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        SignaturePath getPath() {
            return mPath;
        }

        void clear() {
            mPath = new SignaturePath();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Points batched into this event come first, oldest to newest.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }
    }
}
