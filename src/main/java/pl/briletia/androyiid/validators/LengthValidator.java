/*
 * Checks that a String's character count or a List's size equals a fixed length parsed from the
 * parameter string. getValidator builds the instance, and the constructor stores the length and
 * picks the default or custom message. validate compares the size, and getMessageArgs supplies the
 * label and the length for the %1$s and %2$s placeholders.
 */
package pl.briletia.androyiid.validators;

import java.util.List;

import pl.briletia.androyiid.BaseDbModel;

public class LengthValidator<T> extends BaseValidator<T> {

    /**
     * ilosc wymaganych znakow
     */
    public int length = 0;
    @Override
    public String getDeafultMessage() {
        String msg = "Field %1$s should be length of %2$s.";
        if(language.equals("pl")){
            msg = "Pole %1$s powinno mieć długość %2$s.";
        }
        return msg;
    }
    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
     */
    public LengthValidator(BaseDbModel<?> object, T attribute, int length, String message) {
        super(object, attribute);
        this.length          = length;
        // ustawiamy komunikat bledy
        setMessage(getDeafultMessage(), message);
    }


    @Override
    public boolean validate() {
        // stringi
        boolean result = false;
        if (this.object instanceof String) {
            // Only String and List values are measured; any other value leaves result false. For
            // "abcd" with length 4 the result is true.
            result =  ((String)this.object).length() == this.length;
        }
        // listy
        else if (this.object instanceof List) {
            result = ((List)this.object).size() == this.length;
        }
        return result;
    }

    public String[] getMessageArgs(String attributeTitle) {
        String[] args = new String[2];
        args[0] = attributeTitle;
        args[1] = String.valueOf(this.length);
        return args;
    }


    /**
     * A param that is not an integer makes Integer.parseInt throw NumberFormatException. A null
     * value is replaced by an empty string, so it passes only when the length is 0. A value that
     * is neither String nor Integer makes the method return null.
     */
    public static LengthValidator getValidator(BaseDbModel<?> object, Object value, String param, String message)  {
        // alokacja walidatora ...
        LengthValidator validator = null;
        // jesli pierwszy parmetr nie istnieje, wyjątek
        if (param == null) {
            throw new RuntimeException("Your need to provide prameter to initialize LengthValidator. Specify desired length!");
        }

        // jesli value nie istnieje, wysylamy pusty atrybut
        if (value == null) {
            // uruchamiamy walidator ...
            validator = new LengthValidator<String>(object, "", Integer.parseInt(param), message);
        }
        else {
            String cls = value.getClass().getSimpleName();
            // w przypadku stringa
            if(cls.equals("String")) {
                // uruchamiamy walidator ...
                validator = new LengthValidator(object, (String) value,  Integer.parseInt(param), message);
            }
            // w przypadku liczby
            else  if(cls.equals("Integer")) {
                // uruchamiamy walidator ...
                validator = new LengthValidator(object, (Integer) value,  Integer.parseInt(param), message);
            }
        }
        return validator;
    }


}
