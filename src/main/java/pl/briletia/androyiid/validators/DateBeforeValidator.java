/*
 * Checks that a date attribute of a model lies before another date field of the same model. It
 * reuses the parent's constructor, field check and message arguments, and replaces only the
 * message and the comparison. getValidator parses the parameter string and builds the instance.
 * validate then reads the compared field by reflection on each call, so it sees the model's
 * current value.
 */
package pl.briletia.androyiid.validators;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.briletia.androyiid.BaseDbModel;

public class DateBeforeValidator<T> extends DateAfterValidator<T> {

    /**
     * Called from the parent constructor through setMessage, so this text becomes the default
     * pattern; %2$s is filled with the compared field's label by the inherited getMessageArgs.
     */
    @Override
    public String getDeafultMessage() {
        String msg = "Date field %1$s must be earlier then field %2$s";
        if(language.endsWith("pl")){
            msg = "Pole %1$s musi być wcześniejsze niż %2$s";
        }
        return msg;

    }
    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
     */
    public DateBeforeValidator(BaseDbModel<?> object, T attribute, String compareTo, boolean allowEquals, String message) throws Exception {
        // The parent constructor throws if compareTo is null or is not a field declared directly
        // on the model's class.
        super(object, attribute, compareTo, allowEquals, message);
    }


    @Override
    public boolean validate() {
        boolean result = false;

        try {
            // The reflection exceptions below are swallowed and leave result false, so a missing
            // or inaccessible field fails validation instead of throwing.
            Field compareToField = validatedObject.getClass().getDeclaredField(compareToAttribute);
            compareToField.setAccessible(true);
            Date compareToFieldValue = (Date) compareToField.get(validatedObject);
            // An unset compared field passes, while an unset own value with a set compared field
            // fails; for own 1000 ms against compared 2000 ms the result is true, and for equal
            // values it is true only when allowEquals is set.
            if(compareToFieldValue==null) {
                result = true;
            }
            else if(this.object!=null) {
                // jesli relacja rownanie dopuszczalna
                if(allowEquals) {
                    result = ((Date)this.object).equals(compareToFieldValue) || ((Date)this.object).before((compareToFieldValue));
                }
                else
                    result = ((Date)this.object).before(compareToFieldValue);
            }
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        return result;
    }

    public static DateBeforeValidator getValidator(BaseDbModel<?> object, Object value, String params, String message) throws Exception {
        // alokacja walidatora ...
        DateBeforeValidator validator = null;
        // jesli pierwszy parmetr nie istnieje, wyjątek
        if (params == null) {
            throw new RuntimeException("Your need to provide prameters to initialize DateBeforeValidator. Specify compareToAttribute in params!");
        }

        String compareTo = null;
        Boolean allowEquals = false;
        // szukamy w parmetrze compareToAttribute, moze zostac podany recznie,
        // kiedy nie bedzie to stringiem pasujacym do compareToAttribute
        // bedzie to traktowane jako nazwa atrybutu
        // szukamy wyrazenia compareToAttribute="string"
        Pattern r = Pattern.compile("compareToAttribute=(\\w+)");
        Matcher m = r.matcher(params);
        // For params "compareToAttribute=endDate,allowEquals=true" the name is endDate and
        // allowEquals is true; plain "endDate" matches neither pattern and is used whole as the
        // field name.
        if (m.find()) {
            if (!m.group(1).equals(""))
                compareTo = m.group(1);
        }
        // szukamy wartosci allowEquals wyrazenia allowEquals=false
        r = Pattern.compile("allowEquals=(\\w+)");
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
            validator = new DateBeforeValidator(object, null, compareTo, allowEquals, message);
        }
        else {
            // Only a value whose class has the simple name Date is accepted; other types throw,
            // and null builds a validator holding no value.
            String cls = value.getClass().getSimpleName();
            // w przypadku daty
            if(cls.equals("Date")) {
                // uruchamiamy walidator ...
                validator = new DateBeforeValidator(object, (Date) value, compareTo, allowEquals, message);
            }
            // wartosc nie jest data
            else {
                throw new RuntimeException("Walidator attribute: " + DateAfterValidator.class.getSimpleName() + " must be type of Date !");
            }
        }
        return validator;
    }


}
