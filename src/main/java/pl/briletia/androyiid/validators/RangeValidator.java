package pl.briletia.androyiid.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.briletia.androyiid.BaseDbModel;

/**<p>
 * Walidator sprawdza czy wartość atrybutu znajduje się w przedziale wyznaczanym przez min i max.
 * Dla liczb porównywana jest wartość, dla stringów ich długość.
 * Parametry podajemy jako min=liczba, max=liczba lub oba.
 * </p>
 */
public class RangeValidator<T> extends BaseValidator<T> {

    //@var integer | null, dolna granica przedzialu
    public Integer min = null;
    //@var integer | null, gorna granica przedzialu
    public Integer max = null;

    @Override
    public String getDeafultMessage() {
        // w zaleznosci od podanych granic
        String msg;
        // The pattern choice mirrors getMessageArgs: both bounds take three arguments, and one
        // bound takes two.
        if(min!=null && max!=null) {
            msg = "Field %1$s must be greater than %2$s and lower than %3$s.";
            if(language.equals("pl")){
                msg = "Pole %1$s musi zawierać się w przedziale powyżej %2$s i mniej niż %3$s.";
            }

        }
        else if(min!=null ) {
            msg= "Field %1$s must be greater than %2$s.";
            if(language.equals("pl")){
                msg = "Pole %1$s musi być większe niż %2$s.";
            }
        }
        else {
            msg= "Field %1$s must be lower than %2$s.";
            if(language.equals("pl")){
                msg = "Pole %1$s musi być mniejsze niż %2$s.";
            }
        }
        return msg;
    }

    /* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
     */
    public RangeValidator(BaseDbModel<?> object, T attribute, Integer min, Integer max, String message) throws Exception {
        super(object, attribute);

        // jeśli nie podano zadnej granicy
        if(min == null && max == null ) {
            // At least one bound is required; getValidator passes null for any key missing from
            // params.
            throw new Exception("W walidatorze nie podano ani min ani max.");
        }

        // Bounds are assigned before setMessage because getDeafultMessage picks its text from
        // them.
        this.min = min;
        this.max = max;

        // ustawiamy komunikat bledy
        setMessage(getDeafultMessage(), message);
    }


    @Override
    public boolean validate() {
        boolean result = true;
        Double comparedValue = null;


        // jesli wartosc atrybutu to liczba
        if( object instanceof Number ) {
            // Numbers are compared by value, so 10.5 exceeds max=10, and strings by length, so
            // "abcd" counts as 4.
            comparedValue = ((Number)object).doubleValue();
        }
        // lub wartosc atrybutu string, porownujemy dlugosc
        else if( object instanceof  String ) {
            comparedValue = (double) ((String)object).length();
        }

        if(comparedValue!=null) {
            // min i max - sprzawdzamy czy jestesmy w przedziale
            if( min != null && max != null ) {
                // Both bounds are inclusive: min=3, max=8 accepts 3 through 8.
                result = (min <= comparedValue && max >= comparedValue);
            }
            else if( min != null ) {
                if((min > comparedValue))
                    result = false;
            }
            else if( max != null ) {
                if((max < comparedValue)) {
                    result = false;

                }
            }
            else {
                result = false;
            }
        }
        // brak wartosci do porownania, a podano tylko max - uznajemy za poprawne
        else if((comparedValue==null || object.toString().equals("") ) && this.min==null && this.max!=null){
        }
        // w przeciwnym wypadku niepoprawne
        else {
            result = false;
        }

        return result;
    }

    @Override
    public String[] getMessageArgs(String attributeTitle) {
        String[] args;
        if(min!=null && max!=null) {
            // The argument count must match the pattern chosen in getDeafultMessage.
            args = new String[]{attributeTitle, String.valueOf(min), String.valueOf(max)};
        }
        else if(min!=null) {
            args = new String[]{attributeTitle, String.valueOf(min)};
        }
        else {
            args = new String[]{attributeTitle, String.valueOf(max)};
        }
        return args;
    }


    public static RangeValidator<?> getValidator(BaseDbModel<?> object, Object value, String params, String message) throws Exception {
        // alokacja walidatora ...
        RangeValidator<?> validator = null;
        // jesli pierwszy parmetr nie istnieje, wyjątek
        if(params==null) {
            throw new RuntimeException("Your need to provide prameters to initialize RangeValidator. Specify min, max or both!");
        }

        Integer min = null;
        Integer max = null;
        // szukamy wyrazenia max=liczba
        Pattern r = Pattern.compile("max=(\\d+)");
        // \d+ matches only unsigned digits, so "max=-5" leaves max null, and a number beyond int
        // range makes parseInt throw NumberFormatException. "min=3,max=8" gives min 3 and max 8.
        Matcher m = r.matcher(params);
        if (m.find()) {
            if(!m.group(1).equals(""))
                max = Integer.parseInt(m.group(1));
        }
        // szukamy wyrazenia min=liczba
        r = Pattern.compile("min=(\\d+)");
        m = r.matcher( params );
        if (m.find() )
        {
            if(!m.group(1).equals(""))
                min = Integer.parseInt( m.group(1) );
        }



        // jesli value nie istnieje, wysylamy pusty atrybut
        if(value==null)
        {
            // uruchamiamy walidator ...
            validator = new RangeValidator<String>(object, "", min, max, message);
        }
        else
        {
            // A null value is checked as "", i.e. length 0. Supported types are String, Integer,
            // Double and Float; any other type throws.
            String cls = value.getClass().getSimpleName();
            // String
            if(cls.equals("String"))
            {
                // uruchamiamy walidator ...
                validator = new RangeValidator<String>( object, (String)value, min, max, message);
            }
            // Integer
            else if(cls.equals("Integer"))
            {
                validator = new RangeValidator<Integer>( object, (Integer)value, min, max, message);
            }
            // Double
            else if( cls.equals("Double"))
            {
                validator = new RangeValidator<Double>( object, (Double)value, min, max, message);
            }
            // Float
            else if( cls.equals("Float"))
            {
                validator = new RangeValidator<Float>( object, (Float)value, min, max, message);
            }
            // nieobslugiwany typ
            else
            {
                throw new RuntimeException(  "Unsupported attribute type for RangeValidator. Given "+cls+" type");
            }
        }

        return validator;
    }


}
