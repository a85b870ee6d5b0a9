package org.dalvevio.json;

import java.io.StringWriter;

/**
 * Writes JSON objects using a StringWriter
 */
public class JSONStringer extends JSONWriter {

    /**
     * Output accumulates in a StringWriter that toString() reads back.
     */
    public JSONStringer() {
	super(new StringWriter());
    }

    /**
         * Return the JSON text. This method is used to obtain the product of the
         * JSONStringer instance. It will return <code>null</code> if there was
         * a problem in the construction of the JSON text (such as the calls to
         * <code>array</code> were not properly balanced with calls to
         * <code>endArray</code>).
         * 
         * @return The JSON text.
         */
    @Override
    public String toString() {
	// Any mode other than 'd' yields null instead of partial text.
	return mode == 'd' ? writer.toString() : null;
    }

}
