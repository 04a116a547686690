/*
 * Exposes a certificate's fields to script code as read-only properties: get picks the matching
 * certificate getter by the hash code of the property name and wraps the two validity dates as
 * JSDate values, while set and invoke do nothing.
 */
package app.layout;

import com.elravan.mjx.component.Scriptable;
import com.elravan.mjx.core.Frame;
import com.elravan.mjx.core.types.JSDate;
import com.elravan.mjx.util.List;

import javax.microedition.pki.Certificate;

public final class CertificateScriptable implements Scriptable {
    private Certificate certificate = null;
    public CertificateScriptable(Certificate certificate) { this.certificate = certificate; }

    public final Object get(String name) {
	Object val = null;

	// A name matching no case leaves val null, which is what the caller receives.
	switch (name.hashCode()) {
	case 1548433097: //notAfter
	    val = new JSDate(certificate.getNotAfter());
	    break;
	case 784084018: //notBefore
	    val = new JSDate(certificate.getNotBefore());
	    break;
	case -2059847626: //sigAlgName
	    val = certificate.getSigAlgName();
	    break;
	case 83787357: //serialNumber
	    val = certificate.getSerialNumber();
	    break;
	case -1179159879: //issuer
	    val = certificate.getIssuer(); 
	    break;
	case -1867885268: //subject
	    val = certificate.getSubject();
	    break;
	case 351608024: //version
	    val = certificate.getVersion();
	    break;
	case 3575610: //type 
	    val = certificate.getType();
	    break;
	}
	return val;
    }

    /**
     * Both ignore their arguments, so script assignments and calls have no effect.
     */
    public final void set(String name, Object value) {}
    public final void invoke(String name, List args, Frame scope) {}
}
