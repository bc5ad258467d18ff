import javax.microedition.lcdui.Form;

/**
 * Edits one entry of a method's exception table, or adds one.
 */
final class ExceptionForm extends Form {
    ExceptionForm(ExceptionListForm list, boolean edit) {
        super(null);
        // TODO #7
    }
}
