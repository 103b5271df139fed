package pl.briletia.androyiid.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.briletia.androyiid.BaseDbModel;

/**
 * <p> Walidator sprawdzajacy czy string lub liczba podana w atrybutie nie jest pusta,
 * a dla liczb opcjonalnie czy nie jest rowna 0 (parametr allowZeroValue=false).
 * </p>
 */
public class NotEmptyValidator<T> extends BaseValidator<T>
{
    //@var bool, czy zerowe liczby dopuszczone i uznajemy to jako poprawne, czy nie, true  = dopuszczalne
    private boolean allowZeroValue = true;

    /**
     * Konstruktor walidatora tak jak i pozostalych.
     */
    public  NotEmptyValidator(BaseDbModel<?> object, T value, boolean allowZeroValue, String message) {
        super(object, value);
        // ustawiamy komunikat bledy
        setMessage(getDeafultMessage(), message);
        // This is assigned after setMessage, which is fine because the default message does not
        // depend on it.
        this.allowZeroValue = allowZeroValue;
    }

    @Override
    public String getDeafultMessage() {
        if(language.equals("pl")) {
            return  "Pole %1$s nie może być puste.";
        }
        return  "Field %1$s cannot be empty.";
    }
    
    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
    */
    public static NotEmptyValidator<?> getValidator(BaseDbModel<?> object, Object value, String params, String message)
    {
        // alokacja walidatora ...
        NotEmptyValidator<?> validator = null;
        
        // jesli value nie istnieje, wysylamy pusty atrybut
        if (value == null) {
            // uruchamiamy walidator ...
            validator = new NotEmptyValidator<String>(object, null, true, message);
        }
        // w przeciwnym wypadku,
        else {
            // domyslnie dopuszczalne wartosci zero, this->allowZeroValue = true
            boolean allowZeroValue = true;

            // jesli sprecyzowalismy parametr walidatora, tj params = allowZeroValue=false
            if(params!=null) {
                // szukamy wartosci allowZeroValue, wyrazenia allowZeroValue=false
                Pattern r = Pattern.compile("allowZeroValue=(\\w+)");
                // Only "allowZeroValue=..." changes the default of true; "allowZeroValue=false"
                // makes 0 fail. A null value skips this parsing because it always fails.
                Matcher m = r.matcher(params);
                if (m.find()) {
                    if (!m.group(1).equals(""))
                        allowZeroValue = Boolean.parseBoolean(m.group(1));
                }
            }

            String cls = value.getClass().getSimpleName();
            // String
            if(cls.equals("String")) {
                // uruchamiamy walidator ...
                validator = new NotEmptyValidator<String>(object, (String)value, allowZeroValue, message);
            }
            // Integer
            else if(cls.equals("Integer")) {
                validator = new NotEmptyValidator<Integer>(object, (Integer)value, allowZeroValue, message);
            }
            // Long
            else if(cls.equals("Long")) {
                validator = new NotEmptyValidator<Long>(object, (Long)value, allowZeroValue, message);
            }
            // Float
            else if(cls.equals("Float")) {
                validator = new NotEmptyValidator<Float>(object, (Float)value, allowZeroValue, message);
            }
            // Double
            else if(cls.equals("Double")) {
                validator = new NotEmptyValidator<Double>(object, (Double)value, allowZeroValue, message);
            }
            // w przeciwnym wypadku dla klas
            else {
                // Other types are checked by their toString text, so they fail only when that text
                // is empty.
                validator = new NotEmptyValidator<String>(object, value.toString(), allowZeroValue, message);
            }
        }
        return validator;
    }

    @Override
    public boolean validate()
    {
        // Starts valid. Only a null object, an empty string or a forbidden zero turn it to false.
        boolean result = true;
        // nie ma wartosci
        if(object==null)
            result = false;
        // jesli string wartosc a dowolnej dlugosci powyzej 0
        else if(object instanceof String) {
            // Only the empty string fails; whitespace such as " " counts as not empty.
            result = object.toString().compareTo("")!=0;
        }
        // jesli liczby zerowe nie sa dopuszczalne
        else if(!allowZeroValue) {
            // A Long is handled only by this first check; the Integer, Double and Float chain
            // below does not match it.
            if(object instanceof Long) {
                if(((Long)object).longValue()==0)
                    result = false;
            }
            if(object instanceof Integer) {
                if(((Integer)object).intValue()==0)
                    result = false;
            }
            else if(object instanceof Double) {
                // == 0 also holds for -0.0, while NaN is not zero and passes.
                if(((Double)object).doubleValue()==0)
                    result = false;
            }
            else if(object instanceof Float) {
                if(((Float)object).floatValue()==0)
                    result = false;
            }
        }
        
        // zwracamy rezultat ...
        return result;


    }

}
