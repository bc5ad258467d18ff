import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * New folder, rename and the file type lists.
 */
public final class TransferContext extends Form {
    ClassIndex panel;
    TextField patternField;

    public TransferContext(int mode) {
        super(null);
        // TODO #5
    }
}
