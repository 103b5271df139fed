package pl.briletia.androyiid.validators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.briletia.androyiid.ArrayHelpers;
import pl.briletia.androyiid.BaseDbModel;

/**
 * Walidator sprawdza, czy wartość walidowanego atrybutu należy do podanego zbioru wartości.
 *
 * @param <T>
 */
public class EqualsValidator<T> extends BaseValidator<T> {

	/**
	 * Zbiór dopuszczalnych wartości walidowanego atrybutu
	 */
	public T[] compareTo = null;

	@Override
	public String getDeafultMessage() {
		// A single value is worded as a comparison with another field, several values as a set.
		// This reads compareTo.length, so compareTo must be assigned before setMessage runs in the
		// constructor.
		String message;
		// w zaleznosci od liczby wartosci w zbiorze
		if (compareTo.length > 1) {
			message = "Field %1$s does not belog to set: %2$s";
			if(language.equals("pl")){
				message = "Pole %1$s musi mieć wartość ze zbioru: %2$s";
			}
		}
		else {
			message = "Fields %1$s and %2$s are not the same.";
			if(language.equals("pl")){
				message = "Pole %1$s oraz %2$s nie są identyczne.";
			}
		}
		return message;
	}

	/* walidatory zawsze posiadaja atrybut objekt do walidacji i komunikat bledu
		*/
	public EqualsValidator(BaseDbModel<?> object, T attribute, T[] compareTo, String message)
			throws Exception {
		super(object, attribute);
		// jesli compareTo nie jest ustawione, wyjatek
		if (compareTo == null) {
			throw new RuntimeException(
					"You need to specify possible values set");
		} else
			this.compareTo = compareTo;

		// ustawiamy domyslny komunikat bledu lub customowy, jesli zostal podany
		setMessage(getDeafultMessage(), message);

	}

	/**
	 * <p>Metoda generująca walidator.
	 * Jeżeli validator nie zostanie poprawnie utworzony, tj wymagane atrybuty dla niego nie są sprecyzowane,
	 * metoda ta rzuca exception.<br>
	 * </p><p>
	 * Parametry to ciąg możliwych wartości oddzielonych przecinkami, np. "warm,cold,mild".
	 * Wartości konwertowane są do typu walidowanego atrybutu (String, Integer, Float, Double, Boolean).
	 * </p>
	 *
	 * @param object     obiekt walidowanego modelu (this)
	 * @param value     wartość walidowanego atrybutu
	 * @param params    ciag wartosci podany jako parametr walidatora.
	 * @param message komunikat walidatora
	 * @return walidator lub null dla nieobsługiwanego typu
	 * @throws Exception w przypadku podania złych parmetrów
	 */
	public static EqualsValidator getValidator(BaseDbModel<?> object,
								   Object value, String params, String message) throws Exception {
        // alokacja walidatora ...
		EqualsValidator validator = null;
		// jesli pierwszy parmetr nie istnieje, wyjątek
		if (params == null) {
			throw new RuntimeException(
					"Your need to provide prameters to initialize EqualsValidator. Specify set of comma-separated possible values!");
		}

		// konwertujemy dane na tablice
        String[] compareTo = ArrayHelpers.explode(",",params);

		// jesli value nie istnieje, wysylamy pusty atrybut
		if (value == null) {
			// uruchamiamy walidator ...
			validator = new EqualsValidator(object, "", compareTo, message);
		} else {
            // Only String, Integer, Float, Double and Boolean values get a validator. A null value
            // is instead checked as "" against the raw string set, so it passes only when the set
            // holds an empty entry.
            String cls = value.getClass().getSimpleName();
            // string
			if (cls.equals("String")) {
                // uruchamiamy walidator ...
                validator = new EqualsValidator<String>(object, (String) value, compareTo, message);
            }
            // integer
            else if (cls.equals("Integer")) {
                // konwertujemy zbior wartosci do int
                Integer[] arr_int = new Integer[compareTo.length];
                // Each entry must parse as an int, or NumberFormatException escapes. The set is
                // boxed so that contains compares Integer with Integer.
                for(int i=0; i<compareTo.length; i++)
                    arr_int[i] = Integer.parseInt(compareTo[i]);
                // uruchamiamy walidator ...
                validator = new EqualsValidator(object, ((Integer)value).intValue(), arr_int, message);
            }
            // float
            else if (cls.equals("Float")) {
                // konwertujemy zbior wartosci do float
                Float[] arr_float = new Float[compareTo.length];
                // Float.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
                for(int i=0; i<compareTo.length; i++)
                    arr_float[i] = Float.parseFloat(compareTo[i]);
                // uruchamiamy walidator ...
                validator = new EqualsValidator(object, ((Float)value).floatValue(), arr_float, message);
            }
            // double
            else if (cls.equals("Double")) {
                // konwertujemy zbior wartosci do double
                Double[] arr_double = new Double[compareTo.length];
                // Entries parse with Double.parseDouble, so "1" and "1.0" both become 1.0.
                for(int i=0; i<compareTo.length; i++)
                    arr_double[i] = Double.parseDouble(compareTo[i]);
                // uruchamiamy walidator ...
                validator = new EqualsValidator(object, ((Double) value).doubleValue(), arr_double, message);
            }
			// Boolean
			else if (cls.equals("Boolean")) {
				// konwertujemy zbior wartosci do boolean
				Boolean[] arr_boolean = new Boolean[compareTo.length];
				// parseBoolean maps anything but "true" (in any case) to false, so a misspelled
				// entry becomes false in the set.
				for(int i=0; i<compareTo.length; i++)
					arr_boolean[i] = Boolean.parseBoolean(compareTo[i]);
				// uruchamiamy walidator ...
				validator = new EqualsValidator(object, ((Boolean) value).booleanValue(), arr_boolean, message);
			}
		}
		// Null is returned for any value type not handled above.
		return validator;
	}

	@Override
	public boolean validate() {
		if (compareTo == null)
			return false;
		// contains uses equals, so the value's boxed type must match the element type; an Integer
		// never equals a Long or a String.
		return Arrays.asList(compareTo).contains(object);
	}

	/**
	 * Metoda generuje tablicę argumentów które zastąpią odpowiednie parametry w szablonie komunikatu.
	 * </p>
	 * Tutaj, chcąc wyświetlić listę wartości do wyboru musimy przeciążyć standardową metodę.<br>
	 *
	 * @return String[] gdzie pierwszy wskaźnik $1 zawiera ciąg etykiety atrybutu walidowanego obiektu
	 */
	public String[] getMessageArgs(String attributeTitle) {
		String[] args = new String[2];
		// pierwszy wskaźnik to etykieta atrybutu
		args[0] = attributeTitle;
		// drugi wskaźnik zawiera string z wartosciami
		// musimy przepisać na liste stringów, żeby móc zaimplodować
		List<String> valuesSet = new ArrayList<String>();
		// Elements are turned into text with toString, so parsed numbers show in Java form: an
		// entry "2" for a Double attribute is listed as 2.0.
		for (int i = 0; i < compareTo.length; i++)
			valuesSet.add(compareTo[i].toString());
		args[1] = ArrayHelpers.implode(valuesSet, ",");
		return args;
	}
}
