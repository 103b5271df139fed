package pl.briletia.androyiid.validators;

import java.util.Formatter;
import java.util.Locale;

import pl.briletia.androyiid.AndroYiidApp;
import pl.briletia.androyiid.BaseDbModel;

/**<p>
 * Bazowa klasa walidatora. W tej klasie implementowane są metody wspólne dla wszystkich walidatorów.<br>
 * </p><p>
 * Każdy walidator określa domyślny komunikat {@link #getDeafultMessage()}, argumenty komunikatu
 * {@link #getMessageArgs(String)} oraz sposób walidacji {@link #validate()}.
 * </p>
 *
 * @param <T>
 */
public abstract class BaseValidator<T>  {
    /**
     * Wartość walidowanego atrybutu
     */
    public T object = null;
    /**
     * The model instance the attribute belongs to; subclasses read its other fields and labels
     * through it.
     */
    public BaseDbModel<?> validatedObject = null;

    /**
     * Format pattern used by getMessage. Every subclass constructor here fills it through
     * setMessage, so it stays null until then.
     */
    public String messagePattern = null;
    public String customMessage = null;
    protected String language = "en";

    public BaseValidator(BaseDbModel<?> object, T attribute) {
        this.validatedObject = object;
        this.object = attribute;
        // The language is read once here, so a later locale change does not switch this
        // validator's default message. Subclasses compare it with lowercase codes such as "pl".
        this.language = Locale.getDefault().getLanguage();
    }


    /**
     * <p> Zwraca domyślny szablon komunikatu walidatora zależny od aktualnego języka.
     * </p>
     *
     * @return String
     */
    public abstract String getDeafultMessage() ;

    /**
     * Metoda generuje tablicę argumentów które zastąpią odpowiednie parametry w szablonie komunikatu.
     * Domyślnie pierwszy argument (%1$s) to etykieta walidowanego atrybutu.
     *
     * @param attributeTitle - ciąg etykiety atrybutu
     * @return String[] gdzie pierwszy wskaźnik $1 zawiera ciąg etykiety atrybutu walidowanego obiektu
     */
    public String[] getMessageArgs(String attributeTitle) {
        // The default pattern uses only %1$s. Subclasses whose patterns use %2$s or %3$s must
        // return that many arguments, because Formatter throws MissingFormatArgumentException when
        // a referenced index has no argument.
        String[] args = new String[1];
        args[0] = attributeTitle;
        return args;
    }

    /**
     * <p> Sprawdza poprawność wartości walidowanego atrybutu.
     * </p>
     *
     * @return bool
     */
    public abstract boolean validate();

    /**
     * <p> Zwraca szablon komunikatu dla walidatora. Szablon może zostać podmieniony w metodzie setMessage();
     * Przykładowy szablon wyglada następująco: "The %1$s is not a National Insurance number." .
     * </p>
     *
     * @return String
     */
    public String getMessagePattern() {
        return messagePattern;
    }

    public void setMessagePattern(String messagePattern) {
        this.messagePattern = messagePattern;
    }

    /**
     * <p>Metoda generująca sformattowany tekst komunikatu na podstawie szablonu komunikatu zwracanego przez metodę {@link #getMessagePattern()}
     * </p>
     * @param args ustawione z metody {@link #getMessageArgs(String)}
     * @return String sformatowany w razie potrzeby tekst komunikatu
     */
    public String getMessage(String ... args ) {
        Formatter fmt = new Formatter();
        // The cast passes each string as its own format argument. Example: pattern "Field %1$s
        // should be length of %2$s." with args "Code", "5" gives "Field Code should be length of
        // 5."
        String result = fmt.format(getMessagePattern(), (Object[]) args).toString();
        // The result string is built before the Formatter is closed, so closing it does not affect
        // the returned text.
        fmt.close();
        return result;
    }

    /**
     * <p>Pozwala na ustawienie customowego komunikatu walidatora. Wysyłamy tutaj id zasobu tekstu.
     * Kiedy komunikat nie został podany, zastosowany zostanie tekst zasobu domyślnego defaultResource.
     * </p>
     *@param defaultResource zasób domyślny, bazowy komunikat walidatora
     * @param resource tekst który chcemy ustawić jako message,
     * zwykle jest równy id stringa do pobrania tj: R.string.required_validator_message
     *
     */
    public void setMessage(int defaultResource, String resource) {
        // jesli string nie jest pusty, ustaw zdefiniowany
        if(resource!=null && !resource.equals("") && !resource.equals("null")) {
            // jesli chodzi o zasób z naszego pliku
            if( resource.contains("R.string") ) {
                // Only the "R.string." prefix is stripped, so
                // "R.string.required_validator_message" becomes the resource name
                // "required_validator_message". The literal text "null" has already been treated
                // like null or empty.
                String str_id = resource.replace("R.string.", "");
                // getIdentifier returns 0 when the app package has no string of that name, and
                // getString then throws Resources.NotFoundException.
                int id = AndroYiidApp.getContext().getResources().getIdentifier(str_id, "string", AndroYiidApp.getContext().getPackageName());
                String msg = AndroYiidApp.getContext().getString(id);
                this.setMessagePattern(msg);
            }
            // w przeciwnym wypadku ustawiamy podany tekst
            else {
                // Text without "R.string" is used verbatim as the format pattern, so a literal
                // percent sign must be written as %%.
                this.setMessagePattern(resource);
            }
        }
        // w razie kiedy nie podaliśmy zasobu lub text, ustawiamy komunikat domyślny
        else {
            // The fallback is a resource id here, so it is always resolved through the application
            // context.
            this.setMessagePattern(AndroYiidApp.getContext().getString(defaultResource));
        }
    }

    /**
     * <p>Pozwala na ustawienie customowego komunikatu walidatora. Wysyłamy tutaj bezpośrednio gotowy tekst.
     * </p>
     *@param defaultMessage domyślny, bazowy komunikat walidatora
     * @param message tekst który chcemy ustawić jako message,
     *
     */
    public void setMessage(String defaultMessage, String message) {
        // jesli string nie jest pusty, ustaw zdefiniowany
        if(message!=null && !message.equals("") && !message.equals("null")) {
            // jesli chodzi o zasób z naszego pliku
            if( message.contains("R.string") ) {
                // This is the same resource lookup as in the int overload. Here the fallback is a
                // ready pattern string instead of a resource id.
                String str_id = message.replace("R.string.", "");
                int id = AndroYiidApp.getContext().getResources().getIdentifier(str_id, "string", AndroYiidApp.getContext().getPackageName());
                String msg = AndroYiidApp.getContext().getString(id);
                this.setMessagePattern(msg);
            }
            // w przeciwnym wypadku ustawiamy podany tekst
            else {
                this.setMessagePattern(message);
            }
        }
        // w razie kiedy nie podaliśmy zasobu lub text, ustawiamy komunikat domyślny
        else {
            this.setMessagePattern(defaultMessage);
        }
    }

}
