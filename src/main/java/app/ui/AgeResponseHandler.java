/*
 * Handles the result of a Fuel HTTP request. A failure is only logged. A success is parsed as XML,
 * and the text of its first <int> element is read as an integer, increased by 376 and stored under
 * "AgeValue" in the given SharedPreferences. Any exception along that path is rethrown unchanged
 * instead of being wrapped.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;

import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.github.kittinunf.result.Result;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Fuel calls this with the request, the response and a Result that holds either the body text or a
 * FuelError.
 */
public final class AgeResponseHandler extends Lambda<Unit> implements Function3<Request, Response, Result<? extends String, ? extends FuelError>, Unit> {

    public final SharedPreferences preferences;

    @Override
    public Unit invoke(Request request, Response response, Result<? extends String, ? extends FuelError> result) {
        try {
            // Only the two Result subtypes are handled; on failure nothing is written to
            // preferences.
            if (result instanceof Result.Failure) {
                Log.e("BUS_LUBLIN", "Fallito");
            } else if (result instanceof Result.Success) {
                String xml = (String) ((Result.Success) result).getValue();

                InputSource s = new InputSource(new StringReader(xml));
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Parsing fails on a document that contains a DOCTYPE declaration; parsers
                    // without this feature carry on without it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // the platform parser does not support this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document xmlDoc = db.parse(s);

                xmlDoc.getDocumentElement().normalize();

                // If no <int> element exists, item(0) is null and the call throws; the same
                // happens when parseInt meets non-numeric text. For example, "12" becomes 388
                // below.
                String age = xmlDoc.getElementsByTagName("int").item(0).getTextContent();

                int ageValue = Integer.parseInt(age) + 376;

                SharedPreferences.Editor editor2 = this.preferences.edit();
                editor2.putInt("AgeValue", ageValue);
                // commit() writes synchronously on the calling thread and blocks until the value
                // is on disk.
                editor2.commit();


            }

            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Declaring a RuntimeException return lets the compiler accept "throw" here, although
            // sneakyThrow always throws itself.
            throw sneakyThrow(thrown);
        }
    }

    public AgeResponseHandler(SharedPreferences preferences) {
        // The arity passed to Lambda is 3, matching Function3.
        super(3);
        this.preferences = preferences;
    }

    // rethrows checked parser exceptions unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast is never checked at runtime and the original Throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
