package pl.briletia.androyiid.validators;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.briletia.androyiid.BaseDbModel;

/**
 * Passes when the model's date is later than the date in another field of the same model, or equal
 * to it when allowEquals is set. A null compared date always passes. A null own date fails when
 * the compared date is set.
 */
public class DateAfterValidator<T> extends BaseValidator<T> {

    /**
     * Nazwa pola ktorego wartosc ma byc porownana z tym atrybutem
     */
    public String compareToAttribute = null;

    /**
     * Czy jako porownanie dopuszczalne jest rownanie wartosci daty?
     */
    public boolean allowEquals = false;
    @Override
    public String getDeafultMessage() {
        String msg = "Date field %1$s must be later then field %2$s";
        if(language.equals("pl")){
            msg = "Pole %1$s musi być późniejsze niż %2$s";
        }
        return msg;
    }
    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
     */
    public DateAfterValidator(BaseDbModel<?> object, T attribute, String compareTo, boolean allowEquals, String message) throws Exception {
        // The base constructor must run first because it sets language, which getDeafultMessage
        // reads at the end.
        super(object, attribute);
        if(compareTo==null) {
            throw new RuntimeException("You need to specife compareToAttribute param");
        } else {
            this.allowEquals = allowEquals;

            try {
                // getDeclaredField looks only at the model's own class, so a field declared in a
                // superclass is rejected here with a checked Exception.
                object.getClass().getDeclaredField(compareTo);
            } catch (NoSuchFieldException e) {
               throw new Exception("Model: "+object.getClass().getSimpleName()+" has no field:"+compareTo );
            }
            // The setMessage call below dispatches to the subclass getDeafultMessage, so
            // DateBeforeValidator gets its "earlier" text from this same constructor.
            this.compareToAttribute = compareTo;
        }
        // ustawiamy domyslny komunikat bledu lub customowy, jesli zostal podany
        setMessage( getDeafultMessage(), message);
    }


    /**
     * <p>Metoda generująca walidator.
     * Jeżeli validator nie zostanie poprawnie utworzony, tj wymagane atrybuty dla niego nie są sprecyzowane,
     * metoda ta rzuca exception.<br>
     * </p><p>
     * W parametrach podajemy compareToAttribute=nazwa oraz opcjonalnie allowEquals=true|false.
     * Jeśli nie znaleziono compareToAttribute, cały ciąg parametrów traktowany jest jako nazwa atrybutu porównywanego.
     * </p>
     *
     * @param object     -  obiekt walidowanego modelu (this)
     * @param value      - wartosc walidowanego atrybutu
     * @param params     - parametry walidatora
     * @param message - komunikat walidatora
     * @return
     * @throws Exception w przypadku podania złych parmetrów
     */
    public static DateAfterValidator getValidator(BaseDbModel<?> object, Object value, String params, String message) throws Exception {
        // alokacja walidatora ...
        DateAfterValidator validator = null;
        // jesli pierwszy parmetr nie istnieje, wyjątek
        if (params == null) {
            throw new RuntimeException("Your need to provide prameters to initialize DateAfterValidator. Specify compareToAttribute in params!");
        }

        String compareTo = null;
        Boolean allowEquals = false;
        // szukamy w parmetrze compareToAttribute, moze zostac podany recznie,
        // kiedy nie bedzie to stringiem pasujacym do compareToAttribute
        // bedzie to traktowane jako nazwa atrybutu
        // szukamy wyrazenia compareToAttribute="string"
        Pattern r = Pattern.compile("compareToAttribute=(\\w+)");
        // Example params "compareToAttribute=startDate allowEquals=true" give compareTo
        // "startDate" and allowEquals true. \w+ stops at any non-word character. Without this key,
        // the whole params string becomes the field name, for example "startDate".
        Matcher m = r.matcher(params);
        if (m.find()) {
            if (!m.group(1).equals(""))
                compareTo = m.group(1);
        }
        // szukamy wartosci allowEquals wyrazenia allowEquals=false
        r = Pattern.compile("allowEquals=(\\w+)");
        // Boolean.parseBoolean returns true only for "true" in any case; any other word leaves
        // allowEquals false.
        m = r.matcher(params);
        if (m.find()) {
            if (!m.group(1).equals(""))
                allowEquals = Boolean.parseBoolean(m.group(1));
        }
        // ustawiamy compareTo
        if(compareTo==null)
            compareTo = params;

        // jesli value nie istnieje, wysylamy pusty atrybut
        if (value == null) {
            // uruchamiamy walidator ...
            validator = new DateAfterValidator(object, null, compareTo, allowEquals, message);
        }
        else {
            // The simple class name is compared, so java.util.Date and java.sql.Date both pass,
            // while other subclasses such as java.sql.Timestamp are rejected.
            String cls = value.getClass().getSimpleName();
            // w przypadku daty
            if(cls.equals("Date")) {
                // uruchamiamy walidator ...
                validator = new DateAfterValidator(object, (Date) value, compareTo, allowEquals, message);
            }
            // wartosc nie jest data
            else {
                throw new RuntimeException("Walidator attribute: " + DateAfterValidator.class.getSimpleName() + " must be type of Date !");
            }
        }
        return validator;
    }


    @Override
    public boolean validate() {
        boolean result = false;

        try {
            // The field is looked up on each validate call. Any reflection failure below leaves
            // result false.
            Field compareToField = validatedObject.getClass().getDeclaredField(compareToAttribute);
            compareToField.setAccessible(true);
            Date compareToFieldValue = (Date) compareToField.get(validatedObject);
            // With no compared date there is nothing to order against, so the check passes.
            if(compareToFieldValue==null) {
                result = true;
            }
            else if(this.object!=null) {
                // jesli relacja rownanie dopuszczalna
                if(allowEquals) {
                    // Date.equals compares milliseconds, so equality needs the exact same instant,
                    // not just the same day.
                    result = ((Date)this.object).equals(compareToFieldValue) || ((Date)this.object).after((compareToFieldValue));
                }
                else
                    result = ((Date)this.object).after(compareToFieldValue);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        return result;
    }

    public String[] getMessageArgs(String attributeTitle) {
        String[] args = new String[2];
        args[0] = attributeTitle;
        // %2$s in the pattern is the compared field's label.
        args[1] = validatedObject.getAttributeLabel(compareToAttribute);
        return args;
    }

}
