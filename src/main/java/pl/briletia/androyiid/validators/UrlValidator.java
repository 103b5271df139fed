/*
 * Specializes the regular-expression validator with a fixed URL pattern and its own default
 * message; getValidator ignores params and validates any non-null value through its string form.
 */
package pl.briletia.androyiid.validators;

import pl.briletia.androyiid.BaseDbModel;

public class UrlValidator<T> extends RegexpValidator<T> {

    @Override
    public String getDeafultMessage() {
        if(language.equals("pl")) {
            return "Pole %1$s nie jest poprawnym adresem URL.";
        }
        return "Field %1$s is not valid URL address.";
    }

    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
    */
    public UrlValidator(BaseDbModel<?> object, T attribute, String message) throws Exception {
        super(object, attribute, "^(http[s]?:\\/\\/){0,1}(www\\.){0,1}[a-zA-Z0-9\\.\\-]+\\.[a-zA-Z]{2,}[\\.]{0,1}(:\\d+){0,1}([\\/?#]\\S*){0,1}", message);

        // ustawiamy domyslny komunikat bledu lub customowy, jesli zostal podany
        setMessage(getDeafultMessage(), message);

    }

    public static UrlValidator getValidator(BaseDbModel<?> object, Object value, String params, String message) throws Exception {

        return value == null ?
                new UrlValidator<String>(object, "", message) :
                value.getClass().getSimpleName().equals("String") ?
                        new UrlValidator<String>(object, (String) value, message) :
                        new UrlValidator<String>(object, value.toString(), message);
    }
}
