package pl.briletia.androyiid.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.briletia.androyiid.BaseDbModel;

/**
 * RegExpValidator - Reguła walidująca wartość atrybutu
 * przekazaną jako parametr wyrażenia regularnego.
 * Przykład użycia:
 * - hasło, login
 *
 */
public class RegexpValidator<T> extends BaseValidator<T> {

    public String regexp = "";

    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
    */
    public RegexpValidator(BaseDbModel<?> object, T attribute, String regexp, String message) throws Exception {
        super(object, attribute);
        if (regexp == null) {
            throw new Exception("Nie podano wyrażenia");
        } else {
            this.regexp = regexp;
        }

        // ustawiamy domyslny komunikat bledu lub customowy, jesli zostal podany
        setMessage(getDeafultMessage(), message);

    }

    /**
     * <p> Zwraca domyślny szablon komunikatu walidatora zależny od aktualnego języka.
     * </p>
     *
     * @return String
     */
    @Override
    public String getDeafultMessage() {
        if(language.equals("pl")) {
            return "Pole %1$s ma nieprawidłowy format.";
        }
        return "Field %1$s has wrong format.";

    }

    @Override
    public boolean validate() {
        // matches() needs the whole text to match, so the pattern needs no anchors: "[a-z]{3,8}"
        // accepts "login" but not "Login1". The pattern is compiled on each call, so a bad
        // expression throws PatternSyntaxException here rather than in the constructor.
        Pattern p = Pattern.compile(this.regexp);
        // A null value is tested as "", so only patterns that match empty text accept it.
        Matcher m = p.matcher(object != null ? object.toString() : "");
        return m.matches();
    }

    public static RegexpValidator getValidator(BaseDbModel<?> object, Object value, String params, String message) throws Exception {
        // jesli pierwszy parmetr nie istnieje, wyjątek
        if (params == null) {
            throw new RuntimeException("Your need to provide regular expression to initialize RegexpValidator!");
        }

        // params is the whole regular expression. Non-String values are matched by their toString
        // text.
        return value == null ?
                new RegexpValidator<String>(object, "", params, message) :
                value.getClass().getSimpleName().equals("String") ?
                    new RegexpValidator<String>(object, (String) value, params, message) :
                    new RegexpValidator<String>(object, value.toString(), params, message);
    }

}
