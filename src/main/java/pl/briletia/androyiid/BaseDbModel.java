package pl.briletia.androyiid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.briletia.androyiid.base.AndroYiid;
import pl.briletia.androyiid.base.Cache;
import pl.briletia.androyiid.base.Model;
import pl.briletia.androyiid.base.TableInfo;
import pl.briletia.androyiid.base.serializer.TypeSerializer;
import pl.briletia.androyiid.base.util.Log;
import pl.briletia.androyiid.base.util.ReflectionUtils;
import pl.briletia.androyiid.validators.BaseValidator;

/**
 * Klasa bazowa modeli bazy danych.
 * 
 * @param <T>
 *            typ klasy modelu, ktora bedzie dziedziczyla po niniejszej
 */
public abstract class BaseDbModel<T extends Model> extends Model {
	private static final boolean DEBUG = true;

	public final static String SCENARIO_INSERT = "insert";
	public final static String SCENARIO_UPDATE = "update";

	/**
	 * Helpers for execution times logging
	 */
	public static boolean logExecutionTime = false;
	/**
	 * These counters are shared by all models. Apart from MODELS_FROM_CACHE, which counts every
	 * cache hit, they grow only while logExecutionTime is true.
	 */
	public static long TIME_RELATION_BUILDING = 0;
	public static long TIME_MODEL_FROM_CURSOR = 0;
	public static long TIME_APPLYING_CRITERIA = 0;
	public static long LOAD_FROM_CURSOR_CALLS = 0;
	public static long MODELS_FROM_CURSOR = 0;
	public static long MODELS_FROM_CACHE = 0;

	public static void resetExecutionTimers() {
		TIME_APPLYING_CRITERIA = 0;
		TIME_MODEL_FROM_CURSOR = 0;
		TIME_RELATION_BUILDING = 0;
		LOAD_FROM_CURSOR_CALLS = 0;
		MODELS_FROM_CURSOR = 0;
		MODELS_FROM_CACHE = 0;
	}

	public static void printLogExecutionTimes() {
		ELogger.log("Applying criteria: " + TIME_APPLYING_CRITERIA + " ms", "BaseDbModel Execution Time", "warn");
		ELogger.log(" - Relation building: " + TIME_RELATION_BUILDING + " ms", "BaseDbModel Execution Time", "warn");
		ELogger.log(MODELS_FROM_CURSOR + " Models from " + LOAD_FROM_CURSOR_CALLS + " load from cursor calls: "
				+ TIME_MODEL_FROM_CURSOR + " ms", "BaseDbModel Execution Time", "warn");
		ELogger.log(" - " + MODELS_FROM_CACHE + " Models loaded from cache", "BaseDbModel Execution Time", "warn");
	}

	/**
	 * Czy model nie odpowiada zadnemu rekordowi w BD
	 */
	public boolean isNewRecord = false;

	/**
	 * Kryteria zapytania do bazy danych
	 */
	private DbCriteria criteria;

	/**
	 * Lista bledow modelu - uzupelniana pzez wykonanie metody validate.
	 */
	private HashMap<String, ArrayList<String>> errors = new HashMap<String, ArrayList<String>>();

	/**
	 * Mapa etykiet dla atrybutow modelu ustawianych po wykonaniu metody
	 * setAttributeLabels().
	 */
	protected HashMap<String, String> attributeLabels = new HashMap<String, String>();

	/**
	 * Mapa walidatorow dla poszczegolnych pol modelu, ustawiana wylacznie wewn.
	 * klasy BaseDbModel, podczas wywolania metody validate()
	 */
	private HashMap<String, ArrayList<BaseValidator>> validatorsSet = new HashMap<String, ArrayList<BaseValidator>>();

	/**
	 * Scenariusz modelu - wplywa na wybor walidacji
	 */
	public String scenario = "";

	/**
	 * Mapa nazw pol relacji, ktore zostaly juz zaladowane
	 */
	HashMap<String, Boolean> loadedRelationsMap = new HashMap<String, Boolean>();

	/**
	 * Both constructors call relations(), defaultScope() and setAttributeLabels() from inside
	 * BaseDbModel's constructor, before the subclass's own field initializers run. Overrides
	 * should not rely on subclass fields, and any values those initializers assign replace what
	 * was set here.
	 */
	public BaseDbModel() {
		this.scenario = SCENARIO_INSERT;
		initModel();
	}

	public BaseDbModel(String scenario) {
		this.scenario = scenario;
		initModel();
	}

	/**
	 * Metoda inicjujaca atrybuty obiektu i ustawiajaca domyslne scenopy.
	 */
	private void initModel() {
		// The order matters. checkRelationalFields fails fast on a missing relation field, and
		// criteria must exist before the default scope is merged into it.
		this.isNewRecord = true;
		this.criteria = new DbCriteria();
		this.checkRelationalFields();
		this.applyDefaultScope();
		this.setAttributeLabels();
	}

	/**
	 * Ustawia parametr Id w modelu
	 * 
	 * @param mId
	 *            ID modelu w bazie danych
	 */
	public void setId(Long mId) {
		this.mId = mId;
	}

	/**
	 * Ustawia parametr Id w modelu
	 * 
	 * @param mId
	 *            ID modelu w bazie danych
	 */
	public void setId(int mId) {
		this.mId = (long) mId;
	}

	/**
	 * Ustawia parametr Id modelu na null
	 */
	public void unsetId() {
		this.mId = null;
	}

	/**
	 * Pobranie etyki (labels) atrybutu modelu, zdefiniowanej w UserModel w
	 * metodzie setAttributeLabels.
	 * 
	 * @param attributeName
	 *            nazwa parametru
	 * @return etykieta atrybutu modelu
	 */
	public String getAttributeLabel(String attributeName) {
		return this.attributeLabels.get(attributeName);
	}

	/**
	 * Metoda laczaca reguly walidacji z modelem na podstawie metody rules().
	 * Element indeksu o nazwie "message" - nie jest w niniejszej metodzie
	 * przetwarzany, a zostanie przekazany do konstruktora walidatora.
	 */
	private final void attachValidators() {

		// Validators are rebuilt on every validate() call. Each validator receives the attribute's
		// value at creation time, and only the rules for the current scenario are attached.
		this.clearValidators();

		/*
		 * Tworzenie listy praktycznych regul walidacji ze wzgledu na
		 * występowanie aliasow nazw walidatorow oraz listy pol dla jakich
		 * mialby obowiazywac
		 */
		HashMap<String, Vector<Vector<String>>> rulesMap = new HashMap<String, Vector<Vector<String>>>();
		// Each rule is {attributes, validator, params, scenarios, message}, and only the first two
		// are required. For example, {"name,email", "MyValidator", null, "insert"} attaches one
		// MyValidator to name and one to email, for the insert scenario only.
		for (String[] rule : this.rules()) {

			if (rule.length < 2) {
				throw new RuntimeException(
						"Wrong validation rule declaration! Validation rule should be an " +
								"array with at least two elements: attributes list and validator name. You should also provide params if needed.");
			}

			// Pobranie podstawowych informacji z reguly
			String[] ruleAttributes = ArrayHelpers.explode(",", rule[0]);
			String ruleValidatorName = rule[1];

			// Inicjacja opcjonalnych skladowych reguly
			String validatorParams = null;
			String scenariosList = null;
			String customMessage = null;

			// Pobranie opcjonalnych pol
			if (rule.length > 2) {
				validatorParams = rule[2];
			}

			if (rule.length > 3) {
				scenariosList = rule[3];
			}

			if (rule.length > 4) {
				customMessage = rule[4];
			}

			for (String attribute : ruleAttributes) {

				// Dopisywanie pelnej scierzki do paczki walidatorow do kazdego
				// z nich w razie wywolywania przez alias
				String validationPackage = BaseValidator.class.getPackage().getName();
				// A short name gets BaseValidator's package as a prefix; a name that already
				// contains the package is used as given. The variable is reassigned inside this
				// loop, and this check keeps the second attribute of a rule from getting the
				// prefix twice.
				if (!ruleValidatorName.contains(validationPackage)) {
					ruleValidatorName = validationPackage + "." + ruleValidatorName;
				}

				// Pobieranie listy scenariuszy dla jakich proba ma zostac
				// zachowana - jesli nie zdefiniowano, uznaje, iz dla wszystkich.
				List<String> scenarios = new ArrayList<String>();
				if (scenariosList != null) {
					scenarios.addAll(Arrays.asList(ArrayHelpers.explode(",", scenariosList)));
				}

				// A rule with no scenario list applies in every scenario.
				if (scenariosList == null || scenarios.contains(this.scenario)) {
					Vector<String> rulesData = new Vector<String>();

					rulesData.add(ruleValidatorName);
					rulesData.add(validatorParams);
					rulesData.add(customMessage);

					if (rulesMap.containsKey(attribute)) {
						rulesMap.get(attribute).add(rulesData);
					} else {
						Vector<Vector<String>> tmp = new Vector<Vector<String>>();
						tmp.add(rulesData);
						rulesMap.put(attribute, tmp);
					}
				}
			}
		}

		// Only rules whose attribute names match a model field become validators. Rules naming
		// anything else are dropped without a message.
		for (Field attribute : this.getModelFields()) {
			try {
				attribute.setAccessible(true);
				String attributeName = attribute.getName();
				// The current value is read here and passed to the validator. A change to the
				// field after this point needs another validate() call.
				Object attributeValue = attribute.get(this);

				if (rulesMap.containsKey(attributeName)) {
					for (Vector<String> ruleDetails : rulesMap.get(attributeName)) {
						Class<?> classRef = Class.forName(ruleDetails.get(0));
						try {
							// The validator class must have a public static
							// getValidator(BaseDbModel, Object, String, String). A missing class
							// or method ends in a RuntimeException with no message, after the
							// stack trace is printed.
							Method mtd = classRef.getMethod("getValidator", BaseDbModel.class, Object.class,
									String.class, String.class);
							this.addValidator(attributeName,
									(BaseValidator) mtd.invoke(null, this, attributeValue, ruleDetails.get(1), ruleDetails.get(2)));
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							throw new RuntimeException();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							throw new RuntimeException();
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new RuntimeException();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new RuntimeException();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Usuniecie wszystkich walidatorow dla parametrow modelu.
	 */
	private void clearValidators() {
		this.validatorsSet.clear();
	}

	/**
	 * Metoda dodajaca instancje walidatora do puli danego atrybutu.
	 * 
	 * @param attribute
	 *            nazwa sprawdzanego atrybutu
	 * @param validator
	 *            instancja walidatora
	 */
	private void addValidator(String attribute, BaseValidator validator) {
		if (this.validatorsSet.containsKey(attribute)) {
			this.validatorsSet.get(attribute).add(validator);
		} else {
			ArrayList<BaseValidator> list = new ArrayList<BaseValidator>();
			list.add(validator);
			this.validatorsSet.put(attribute, list);
		}
	}

	/**
	 * Pobranie listy walidatorow dla parametru.
	 * 
	 * @param attribute
	 *            nazwa parametru
	 * @return lista walidatorow
	 */
	private ArrayList<BaseValidator> getValidators(String attribute) {
		return this.validatorsSet.containsKey(attribute) ? this.validatorsSet.get(attribute) : null;
	}

	/**
	 * Walidacja wszystkich parametrow modelu.
	 * 
	 * @return czy walidacja przebieglapomyslnie
	 */
	public boolean validate() {
		return this.validate(null);
	}

	/**
	 * Walidacja parametrow modelu. Podanie listy parametrow w niniejszej metodzie
	 * sprawi, ze walidowane beda wylacznie nazwane parametry.
	 * 
	 * @param attributes
	 *            lista nazw parametrow modelu
	 * @return czy walidacja przebiegla pomyslnie
	 */
	public boolean validate(String[] attributes) {
		boolean result = false;

		// When beforeValidate returns false, validation is skipped, the result is false, and
		// errors from an earlier run remain.
		if (this.beforeValidate()) {
			// Ustawienie reguly walidacji
			this.attachValidators();

			// Wyczyszczenie bledow
			this.errors.clear();

			// null means all attributes. A list limits which validators run, though validators are
			// still built for every attribute.
			List<String> validatedOnlyAttributes = null;
			if (attributes != null) {
				validatedOnlyAttributes = new ArrayList<String>(Arrays.asList(attributes));
			}

			// Walidacja atrybutow
			Iterator<Map.Entry<String, ArrayList<BaseValidator>>> validatorSetIterator = this.validatorsSet.entrySet()
					.iterator();

			boolean result_valid = true;

			while (validatorSetIterator.hasNext()) {
				BaseValidator validator;

				Map.Entry<String, ArrayList<BaseValidator>> entry = validatorSetIterator.next();

				for (Iterator<BaseValidator> i = entry.getValue().iterator(); i.hasNext();) {
					validator = i.next();
					if (validatedOnlyAttributes == null || validatedOnlyAttributes.contains(entry.getKey())) {
						if (!validator.validate()) {
							// The message receives the attribute label, which is null when
							// setAttributeLabels set none for that attribute.
							this.addError(
									entry.getKey(),
									validator.getMessage(validator.getMessageArgs(this.getAttributeLabel(entry
											.getKey()))));
							result_valid = false;
						}
					}
				}
			}

			if (this.getErrors().size() > 0) {
				// Przesylanie raportu o bledach
				ELogger.log(this.getClass().getSimpleName() + " model validation errors: "
						+ this.getErrors().toString(), "MODEL VALIDATION ERROR", "error");
			}

			// afterValidate runs only when every validator has passed.
			result = result_valid && afterValidate();
		}

		return result;
	}

	/**
	 * Metoda wykonywana przed walidacja parametrow modelu.
	 * 
	 * @return czy kontynuowac wykonywanie metody validate()
	 */
	public boolean beforeValidate() {
		return true;
	}

	/**
	 * Metoda wykonywana po walidacji parametrow modelu.
	 * 
	 * @return wynik walidacji modelu
	 */
	public boolean afterValidate() {
		return true;
	}

	/**
	 * Metoda wykonywana przed zapisem modelu do bazy danych, po pomyslnej
	 * walidacji modelu.
	 * 
	 * @return czy kontynuowac wykonywanie metody save()
	 */
	public boolean beforeSave() {
		return true;
	}

	/**
	 * Metoda wykonywana po pomyslnym zapisie modelu do bazy danych.
	 */
	public void afterSave() {
	}

	/**
	 * Metoda wykonywana przed wykonaniem zapytania wyszukiwania w bazie danych,
	 * ktore wykona w swym rezultacie obiekt modelu.
	 */
	public void beforeFind() {
	}

	/**
	 * Metoda wykonywana po pomyslnym i udanym wyszukaniu z bazy danych obiektu
	 * UserModel.
	 */
	public void afterFind() {
	}

	/**
	 * Pobranie klasy modelu z parametru generycznego nadklasy.
	 * 
	 * @return klasa modelu lub null, gdy nadklasa nie jest sparametryzowana
	 */
	@SuppressWarnings("unchecked")
	private Class<T> getGenericClass() {
		// Reads the type argument of the direct superclass. For class User extends
		// BaseDbModel<User> this gives User. For class Admin extends User the superclass is not
		// parameterized, so the result is null.
		Type genericSuperclass = this.getClass().getGenericSuperclass();
		Class<T> modelClass = null;
		if (genericSuperclass instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) genericSuperclass;
			modelClass = (Class<T>) pt.getActualTypeArguments()[0];
		}
		return modelClass;
	}

	/**
	 * Zliczanie ilosci wierszy w tabeli dla bierzacych kryteriow zapytania
	 * 
	 * @return ilosc wierszy w tabeli
	 */
	@SuppressWarnings("unchecked")
	public int count() {
		return applyCriteria().count();
	}

	/**
	 * Zliczanie ilosci wierszy w tabeli - dla dodatkowego pojedynczego kryterium
	 * 
	 * @return ilość wierszy w tabeli
	 */
	@SuppressWarnings("unchecked")
	public int count(String condition) {
		// The condition is added to this instance's criteria and stays there, so a later query on
		// the same instance includes it too. resetScopes() or a fresh model() gives a clean start.
		this.criteria.addCondition(condition);
		return applyCriteria().count();
	}

	@SuppressWarnings("unchecked")
	public int count(DbCriteria criteria) {
		this.getDbCriteria().mergeWith(criteria);
		return applyCriteria().count();
	}

	/**
	 * Pobiera pierwszy obiekt modelu z bazy danych, dla zdefiniowanych w DBCriteria
	 * kryteriow wyszukiwania.
	 * 
	 * @return obiekt modelu klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public T find() {
		return applyCriteria().executeSingle();
	}

	/**
	 * Pobiera pierwszy obiekt modelu z bazy danych, dla wskazanego pojedynczego
	 * kryterium SQL.
	 * 
	 * @param condition kryterium zapytania
	 * @return obiekt modelu klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public T find(String condition) {
		this.criteria.addCondition(condition);
		return applyCriteria().executeSingle();
	}

	@SuppressWarnings("unchecked")
	public T find(DbCriteria criteria) {
		this.getDbCriteria().mergeWith(criteria);
		return applyCriteria().executeSingle();
	}

	/**
	 * Pobiera wszystkie obiekty modelu z bazy danych.
	 * 
	 * @return lista obiektów klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return applyCriteria().execute();
	}

	/**
	 * Pobiera okreslony przez limit i offset zesta obiektow modelu.
	 * 
	 * @param limit ograniczenie ilosci zwroconych rekordow
	 * @param offset przesuniecie pozycji od poczatku zestawu rekordow z BD
	 * @return lista obiektow klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAllWithLimit(int limit, int offset) {
		this.getDbCriteria().mergeWith(new DbCriteria().setLimit(limit, offset));
		return applyCriteria().execute();
	}

	/**
	 * Pobiera, zgodnie z bierzacymi kryteriami wyszukiwania, obiekt typu Cursor.
	 * 
	 * @return cursor danych modelu
	 */
	public Cursor cursorFindAll() {
		return applyCriteria().executeAndReturnCursor();
	}

	/**
	 * Pobiera wszystkie obiekty modelu dla okreslonego kryterium z bazy danych.
	 * 
	 * @return lista obiektów klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAll(String condition) {
		this.criteria.addCondition(condition);
		return applyCriteria().execute();
	}

	/**
	 * Pobiera obiekty modelu dla okreslonego kryterium, i ograniczenia (limit +
	 * offset) z bazy danych.
	 * 
	 * @param limit ograniczenie ilosci zwroconych rekordow
	 * @param offset przesuniecie pozycji od poczatku zestawu rekordow z BD
	 * @return lista obiektow klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAllWithLimit(String condition, int limit, int offset) {
		this.criteria.setLimit(limit, offset);
		this.criteria.addCondition(condition);
		return applyCriteria().execute();
	}

	/**
	 * Pobiera obiekty modelu dla bierzacego kryterium wyszukiwania, oraz dla
	 * przeslanego definiowanego jako obiekt DbCriteria.
	 * 
	 * @param criteria kryteria zapytania
	 * @return lista obiektów klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAll(DbCriteria criteria) {
		this.getDbCriteria().mergeWith(criteria);
		return applyCriteria().execute();
	}

	/**
	 * Pobiera obiekty modelu dla bierzacego kryterium wyszukiwania, oraz dla
	 * przeslanego definiowanego jako obiekt DbCriteria.
	 * 
	 * @param limit ograniczenie ilosci zwroconych rekordow
	 * @param offset przesuniecie pozycji od poczatku zestawu rekordow z BD
	 * @return lista obiektów klasy UserModel
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAllWithLimit(DbCriteria criteria, int limit, int offset) {
		// The limit is set on the caller's criteria object before it is merged.
		criteria.setLimit(limit, offset);
		this.getDbCriteria().mergeWith(criteria);
		return applyCriteria().execute();
	}

	/**
	 * Pobiera obiekty modelu (tylko jako obiekt Cursor) dla bierzacego kryterium
	 * wyszukiwania, oraz dla przeslanego definiowanego jako obiekt DbCriteria.
	 * 
	 * @param criteria kryteria zapytania
	 * @return cursor danych modelu
	 */
	@SuppressWarnings("unchecked")
	public Cursor cursorFindAll(DbCriteria criteria) {
		this.getDbCriteria().mergeWith(criteria);
		return applyCriteria().executeAndReturnCursor();
	}

	/**
	 * Pobranie z bazy danych obiektu modelu o zdefiniowanym Id.
	 * 
	 * @param pk Id obiektu modelu
	 * @return obiekt modelu
	 */
	@SuppressWarnings("unchecked")
	public T findByPk(int pk) {
		// The Id is bound as a string parameter. Like the other finders, this adds to the
		// instance's criteria, so two findByPk calls on one instance apply both conditions.
		this.criteria.addCondition("Id = ?", new String[] { "" + pk });
		return applyCriteria().executeSingle();
	}

	/**
	 * Pobranie z bazy danych rekordu modelu (jako Cursor) o zdefiniowanym Id.
	 * 
	 * @param pk Id obiektu modelu
	 * @return cursor danych modelu
	 */
	public Cursor cursorFindByPk(int pk) {
		this.criteria.addCondition("Id = ?", new String[] { "" + pk });
		return applyCriteria().executeAndReturnCursor();
	}

	/**
	 * Pobranie z bazy danych obiektu modelu o zdefiniowanym Id.
	 * 
	 * @param pk Id obiektu modelu
	 * @return obiekt modelu
	 */
	@SuppressWarnings("unchecked")
	public T findByPk(long pk) {
		this.criteria.addCondition("Id = ?", new String[] { "" + pk });
		return applyCriteria().executeSingle();
	}

	/**
	 * Pobranie pierwszego modelu o okreslonych kombinacjach atrybutow i wartosci.
	 * 
	 * @param params nazwy aribtoow
	 * @param values wartosci atrybutow
	 * @return obiekt modelu
	 */
	@SuppressWarnings("unchecked")
	public T findByAttributes(String[] params, String[] values) {
		// params are column names placed into the SQL text as given; only the values are bound.
		// The two arrays must have the same length.
		if (params.length != values.length) {
			throw new RuntimeException("Parameters list length does not match attributes list length");
		}

		for (int i = 0; i < params.length; i++) {
			this.criteria.addCondition(params[i] + " = ?", new String[] { values[i] });
		}

		return applyCriteria().executeSingle();
	}

	/**
	 * Pobranie wsyztskich modeli o okreslonych kombinacjach atrybutow i wartosci.
	 * 
	 * @param params nazwy aribtoow
	 * @param values wartosci atrybutow
	 * @return lista modeli bazy danych
	 */
	@SuppressWarnings("unchecked")
	public List<T> findAllByAttributes(String[] params, String[] values) {
		if (params.length != values.length) {
			throw new RuntimeException("Parameters list length does not match attributes list length");
		}

		for (int i = 0; i < params.length; i++) {
			this.criteria.addCondition(params[i] + " = ?", new String[] { values[i] });
		}

		return applyCriteria().execute();
	}

	/**
	 * Wzbogacenie kryteriow tak, by pobrane zostaly relacje modelu. Chodzi tu w
	 * szczegolnosci o relacje belongsTo i hasOne
	 * 
	 * @param relationName nazwa relacji
	 * @return obiekt modelu
	 */
	@SuppressWarnings("unchecked")
	public T with(String relationName) {
		// Takes a relation path such as "Kit.Painter". The joins are built when the query runs,
		// and this is returned so calls can be chained.
		this.getDbCriteria().addWith(relationName);
		return (T) this;
	}

	/**
	 * Zastapienie wartosci dla przeslanej listy kolumn w tabeli, dla wszystkich
	 * rekordow obecnych w bazie danych. Metoda ta wykonuje validacje danych.
	 * 
	 * @param columnNames lista nazw kolumn, ktorych wartosci mialyby zostac
	 *            zastapione
	 * @return liczba uaktualnionych wierszy w bazie danych
	 */
	public int updateAllWithAttributes(String[] columnNames, String[] values) {
		// Every exception, including a validation failure, is swallowed and reported as 0.
		int i = 0;
		try {
			i = updateAllWithAttributes(columnNames, values, null, false);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Zastapienie wartosci dla przeslanej listy kolumn w tabeli, dla wszystkich
	 * rekordow obecnych w bazie danych. Metoda ta wykonuje validacje danych.
	 * Przyjmuje dodatkowo argument w postaci DbCriteria.
	 * 
	 * @param columnNames lista nazw kolumn, ktorych wartosci mialyby zostac
	 *            zastapione
	 * @param criteria zaawansowane kryteria zapytania do bazy danych
	 * @return liczba uaktualnionych wierszy w bazie danych
	 */
	public int updateAllWithAttributes(String[] columnNames, String[] values, DbCriteria criteria) {
		int i = 0;
		try {
			i = updateAllWithAttributes(columnNames, values, criteria, false);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * 
	 * @param columnName nazwa kolumny, ktora zostac ma uaktualniona
	 * @param value nowa wartosc kolumny
	 * @param criteria zaawansowane kryteria zapytania do bazy danych
	 * @return liczba uaktualnionych wierszy w bazie danych
	 */
	public int updateAllWithAttribute(String columnName, String value, DbCriteria criteria) {
		int i = 0;
		try {
			i = updateAllWithAttributes(new String[] { columnName }, new String[] { value }, criteria, false);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Analogicznie do updateAllWithAttribute, wyrzuca wyjatek gdy wartosc nowego
	 * wpisu nie validate
	 * 
	 * @param columnNames lista nazw kolumn, ktorych wartosci mialyby zostac
	 *            zastapione
	 * @return liczba uaktualnionych wierszy w bazie danych
	 */
	public int updateAllWithAttributesOrThrow(String[] columnNames, String[] values) throws Exception {
		return updateAllWithAttributes(columnNames, values, null, true);
	}

	/**
	 * Analogicznie do updateAllWithAttributes, wyrzuca wyjatek gdy wartosc nowego
	 * wpisu nie validate
	 * 
	 * @param columnNames lista nazw kolumn, ktorych wartosci mialyby zostac
	 *            zastapione
	 * @param criteria dodatkowe kryteria wyszukiwania
	 * @return liczba uaktualnionych wierszy w bazie danych
	 */
	public int updateAllWithAttributesOrThrow(String[] columnNames, String[] values, DbCriteria criteria)
			throws Exception {
		return updateAllWithAttributes(columnNames, values, criteria, true);
	}

	/**
	 * Zastapienie wartosci dla przeslanej listy kolumn w tabeli, dla wszystkich
	 * rekordow obecnych w bazie danych. Metoda ta wykonuje validacje danych.
	 * 
	 * @param columnNames lista nazw kolumn, ktorych wartosci mialyby zostac
	 *            zastapione
	 * @param values wartosci kolumn, ktorych wartosci mialyby zostac zastapione
	 * @param criteria zaawansowane kryteria zapytania do bazy danych
	 * @param throwExceptionOnError czy w razie bledow wyrzucic wyjatek
	 * @return liczba uaktualnionych wierszy w bazie danych; 0 w razie bledu
	 *         podczas zapisu
	 * @throws Exception w razie bledow walidacji - gdy zdefiniowany zostal
	 *             parametr throwExceptionOnError na true
	 */
	private int updateAllWithAttributes(String[] columnNames, String[] values, DbCriteria criteria,
			boolean throwExceptionOnError) throws Exception {

		if (columnNames.length != values.length) {
			throw new RuntimeException("Columns list length does not match values count !");
		}

		// The values are first set on this model so that validate(columnNames) can check them
		// against this model's rules, for the listed columns only.
		this.setAttributes(columnNames, values);
		int i = 0;
		if (this.validate(columnNames)) {
			List<T> models;

			// Rows come from this instance's criteria, which includes its default scope and any
			// earlier conditions, merged with the given criteria.
			if (criteria != null) {
				models = this.findAll(criteria);
			} else {
				models = this.findAll();
			}

			AndroYiid.beginTransaction();
			try {
				for (T model : models) {
					((BaseDbModel<?>) model).setAttributes(columnNames, values);
					// Each row is saved with full validation. A row that fails is skipped and not
					// counted, and the transaction still commits the others.
					if (model.save()) {
						i++;
					}
				}
				AndroYiid.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception leaves the transaction unmarked as successful, and the count is
				// reported as 0.
				i = 0;
			} finally {
				AndroYiid.endTransaction();
			}
		} else {
			if (this.getErrors().size() > 0) {
				// Przesylanie raportu o bledach
				ELogger.log(this.getClass().getSimpleName() + " model updateAll attributes validation errors: "
						+ this.getErrors().toString(), "MODEL SAVE ERROR", "error");
			}
			if (throwExceptionOnError) {
				throw new Exception("Values does not validate !");
			}
		}

		return i;
	}

	/**
	 * Metoda umozliwiajaca zidentyfikowanie tresci aktualnie wykonywanego
	 * zapytania SQL - wygodna podczas debugowania.
	 * 
	 * @return SQL zapytanie w postaci string
	 */
	public String getSQL() {
		return applyCriteria().getSQL();
	}

	/**
	 * Builds the query from this instance's criteria. beforeFind() runs for every query, including
	 * count() and getSQL().
	 */
	private YiiFrom applyCriteria() {
		this.beforeFind();
		long applyStart = System.currentTimeMillis();
		long applyEnd;

		/**
		 * Kryteria zapytania
		 */
		YiiSelect select = new YiiSelect();
		if (this.criteria.hasSelect()) {
			select = new YiiSelect(this.criteria.getSelectFieldsArray());
		}

		YiiFrom from = select.from(this.getGenericClass());
		from.as(this.criteria.getAlias());

		// Params are passed only together with a condition; params without a condition are
		// ignored.
		if (this.criteria.hasCondition() && this.criteria.hasParams()) {
			from.where(this.criteria.getCondition(), this.criteria.getParamsArray());
		} else if (this.criteria.hasCondition()) {
			from.where(this.criteria.getCondition());
		}

		if (this.criteria.hasOrder()) {
			from.orderBy(this.criteria.getOrder());
		}

		// A limit of 0 means none; SQLite takes -1 for that when only an offset is set.
		if (this.criteria.hasLimitAndOffset()) {
			from.limit(this.criteria.getLimit() != 0 ? this.criteria.getLimit() : -1);
			from.offset(this.criteria.getOffset());
		}

		if (this.criteria.hasFrom()) {
			from.from(this.criteria.getFrom());
		}

		if (this.criteria.hasLeftJoin()) {
			from.leftJoin(this.criteria.getLeftJoin());
		}

		/**
		 * Relacje
		 */
		if (this.criteria.hasWith()) {

			long relationStart = System.currentTimeMillis();
			long relationEnd;

			/*
			 * Hash-mapa zapobiegajaca dwukrotnemu dodawaniu przylaczen.
			 *
			 * Klucz mapy sklada sie z aliasu tabeli dolaczajacej oraz aliasu
			 * relacji, rozdzielonych znakiem ":".
			 */
			HashMap<String, Boolean> alreadyJoinedRelations = new HashMap<String, Boolean>();

			// Dodawanie relacji do modelu
			for (int i = 0; i < this.criteria.getWith().size(); i++) {
				/*
				 * Sciezka relacji, np. Relacja.subRelation.subSubRelation, jest
				 * przetwarzana element po elemencie; kazdy element dolaczany jest
				 * pod aliasem bedacym sciezka prowadzaca do niego, np.
				 * Relacja, Relacja.subRelation, Relacja.subRelation.subSubRelation.
				 */
				String currentRelationName = this.criteria.getWith().get(i);
				// Worked example for with("Kit.Painter") when the main alias is "t". Step one
				// joins the Kit relation under alias `Kit` and selects its columns as
				// 'Kit:<column>'. Step two joins Painter under alias `Kit.Painter`, selects
				// 'Kit:Painter:<column>' and links it to `Kit`. loadFromCursor later splits these
				// aliases on ":" to find the object each column belongs to.
				List<String> relationPathNode = new ArrayList<String>();

				/*
				 * Obiekt modelu, w ktorym szukana jest kolejna relacja sciezki
				 */
				BaseDbModel<?> relationCursorObject = this;

				if (currentRelationName.contains(".")) {
					// Podzial sciezki relacji
					relationPathNode.addAll(Arrays.asList(currentRelationName.split("\\.")));
				} else {
					relationPathNode.add(currentRelationName);
				}
				// The source alias starts as the main table's alias and grows by one relation name
				// per step. The value "t" is treated as the root and is left out of column
				// aliases.
				String sourceTableAlias = from.getTableAlias();

				boolean nextRelation = true;
				// sourceRelation is the dotted path up to the current element and also serves as
				// the SQL alias of its join. Every element therefore gets a distinct alias, even
				// when two paths use the same relation name at different depths.
				String sourceRelation = relationPathNode.get(0);
				for (int j = 0; j < relationPathNode.size() && nextRelation; j++) {
					String relationName = "";

					if(j > 0)
						sourceRelation += "." + relationPathNode.get(j);

					relationName = relationPathNode.get(j);

					// Each name is resolved on the model reached so far, not on this model. Every
					// path element must be a relation of the previous element's model.
					ModelRelation relation = relationCursorObject.getAttributeRelation(relationName);

					if (relation != null) {
						//Pobieramy klase modelu, do ktorego ta relacja pokazuje
						Class<? extends BaseDbModel<?>> relatedModelclazz = relation.getModelClass();

						TableInfo relationTableInfo = Cache.getTableInfo(relatedModelclazz);

						boolean found = false;

						/**
						 * Wyszukiwanie pola relacji w modelu
						 */
						for (Field relatedModelField : relationCursorObject.getModelFields()) {
							// found ends the field scan once a join has been added for this path
							// element. A belongs-to field is matched by the simple name of its
							// type, so the field's own name plays no part in the match.
							if (!found) {
								/*
								 * Relacje "belongs", wiec takie gdzie biezacy model
								 * ma pole bedace obiektem modelu relatedModelclazz
								 */
								if (relation.getRelationType() == ModelRelation.BELONGS_TO
										&& relatedModelField.getType().getSimpleName()
												.equals(relatedModelclazz.getSimpleName())) {
									// The key "sourceAlias:relationName" keeps a relation that
									// appears in several with() paths, such as "Kit" and
									// "Kit.Painter", from being joined and selected twice. The
									// walk still descends through it.
									String relationAlias = relationName;

									/*
									 * Sprawdzamy czy aby nie zostala juz uwzgledniony aliasa,
									 * blokuje to kolizje nazw. Dodajemy do hash-mapy aliasow
									 * relacji w przypadku braku wystepowania w niej tabeli
									 * relacji.
									 */
									if (!alreadyJoinedRelations.containsKey(sourceTableAlias + ":" + relationAlias)) {
										// Informacja o rekordach
										for (Field relatedField : relationTableInfo.getFields()) {
											String columnName = "";

											/*
											 * Pomijamy sourceTable, gdy relacja prownadzi bezp-
											 * osrednio do niej
											 */
											if (sourceTableAlias.compareTo("t") != 0) {
												columnName += sourceTableAlias + ":";
											}

											// The select is qualified by the dotted join alias but
											// is returned under the colon alias. For example,
											// `Kit.Painter`.`Name` is returned as
											// 'Kit:Painter:Name'.
											columnName += relationAlias + ":"
													+ relationTableInfo.getColumnName(relatedField);
											/*
											 * Obecnie stosujemy aliasy rozdzielone ":" i zwracamy wybierane rekordy
											 * juz pod tym aliasem; pozniej kazdy rekord jest przypisywany ze wskazaniem
											 * ktory model bedzie potrzebowal konkretnego pola
											 */
											select.select("`" + sourceRelation + "`.`"
													+ relationTableInfo.getColumnName(relatedField)
													+ "` as '" + columnName + "'");
										}

										// For a belongs-to link the foreign key sits on the source
										// side, so the join reads `source`.`foreignKey` =
										// `path`.`relationKey`. The source alias's colons are
										// turned back into dots so that it names the earlier join;
										// "Kit:Painter" becomes `Kit.Painter`. An empty source
										// alias leaves the foreign key unqualified.
										from.leftJoin(relatedModelclazz).as(sourceRelation).on(
											"`" + (sourceTableAlias.isEmpty() ? relation.getForeignKey() : sourceTableAlias.replaceAll(":", ".") + "`.`" + relation.getForeignKey()) + "`"
											+ " = `" + sourceRelation + "`.`" + relation.getRelationKey() + "`"
										);

										alreadyJoinedRelations.put(sourceTableAlias + ":" + relationAlias, true);

										found = true;
									}

									// The next path element is looked up on a fresh instance of
									// the related class, and the source alias becomes the colon
									// path to it. If that class cannot be instantiated, the rest
									// of the path is logged and dropped.
									try {
										/*
										 * Przejscie do modelu relacji w celu przetworzenia
										 * kolejnego elementu sciezki relacji.
										 */
										if(sourceTableAlias.compareTo("t") == 0){
											sourceTableAlias = relationAlias;
										} else {
											sourceTableAlias = sourceTableAlias + ":" + relationAlias;
										}
										relationCursorObject = relatedModelclazz.newInstance();
									} catch (InstantiationException e) {
										nextRelation = false;
										ELogger.log("Could not create instance of relation "
														+ currentRelationName + " for object " + relatedModelclazz.getSimpleName(),
												relatedModelclazz.getSimpleName(), "error");
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										nextRelation = false;
										ELogger.log("Could not create instance of relation "
														+ currentRelationName + " for object " + relatedModelclazz.getSimpleName(),
												relatedModelclazz.getSimpleName(), "error");
										e.printStackTrace();
									}
								}
								/*
								 * Relacje "has many", obsluguje jedynie List.
								 */
								else if (relation.getRelationType() == ModelRelation.HAS_MANY) {
									// A has-many link is recognised only on a field declared as
									// List whose type argument has the related class's simple
									// name.
									if (relatedModelField.getType().getSimpleName().equals("List")) {
										Class<?> relatedModelFieldGenericType = (Class<?>) ((ParameterizedType) relatedModelField
												.getGenericType()).getActualTypeArguments()[0];

										if (relatedModelFieldGenericType.getSimpleName().equals(
												relatedModelclazz.getSimpleName())) {

											String relationTableAlias = relationName;

											/*
											 * Sprawdzamy czy aby nie zostala juz uwzgledniony alias,
											 * blokuje to kolizje nazw. Dodajemy do hash-mapy aliasow
											 * relacji w przypadku braku wystepowania w niej tabeli
											 * relacji.
											 */
											if (!alreadyJoinedRelations.containsKey(sourceTableAlias + ":"
													+ relationTableAlias)) {
												// Informacja o rekordach
												for (Field relatedField : relationTableInfo.getFields()) {
													String columnName = "";

													/*
													 * Pomijamy sourceTable, gdy relacja prownadzi bezp-
													 * osrednio do niej
													 */
													if (sourceTableAlias.compareTo("t") != 0) {
														columnName += sourceTableAlias + ":";
													}
													columnName += relationTableAlias + ":"
															+ relationTableInfo.getColumnName(relatedField);
													/*
													 * Obecnie stosujemy aliasy rozdzielone ":" i zwracamy wybierane rekordy
													 * juz pod tym aliasem; pozniej kazdy rekord jest przypisywany ze wskazaniem
													 * ktory model bedzie potrzebowal konkretnego pola
													 */
													select.select("`" + sourceRelation + "`.`"
															+ relationTableInfo.getColumnName(relatedField)
															+ "` as '" + columnName + "'");
												}

												// For has-many the direction is reversed. The
												// foreign key column is on the joined table,
												// `path`.`foreignKey`, and it is matched against the
												// relation key on the source side.
												from.leftJoin(relatedModelclazz)
													.as(sourceRelation).on(
														"`" + sourceRelation + "`." + "`"
														+ relation.getForeignKey() + "` = `"
														+ (sourceTableAlias.isEmpty() ? relation.getForeignKey() : sourceTableAlias.replaceAll(":", "."))
														+ "`.`" + relation.getRelationKey() + "`"
													);

												alreadyJoinedRelations.put(sourceTableAlias + ":" + relationTableAlias,
														true);
											}

											try {
												/*
												 * Przejscie do modelu relacji w celu przetworzenia
												 * kolejnego elementu sciezki relacji.
												 */
												if(sourceTableAlias.compareTo("t") == 0){
													sourceTableAlias = relationTableAlias;
												} else {
													sourceTableAlias = sourceTableAlias + ":" + relationTableAlias;
												}
												relationCursorObject = relatedModelclazz.newInstance();
											} catch (InstantiationException e) {
												nextRelation = false;
												ELogger.log(
														"Could not create instance of relation "
																+ currentRelationName + " for object "
																+ relatedModelclazz.getSimpleName(),
														relatedModelclazz.getSimpleName(), "error");
												e.printStackTrace();
											} catch (IllegalAccessException e) {
												nextRelation = false;
												ELogger.log(
														"Could not create instance of relation "
																+ currentRelationName + " for object "
																+ relatedModelclazz.getSimpleName(),
														relatedModelclazz.getSimpleName(), "error");
												e.printStackTrace();
											}
										}
									}
								} else if (relation.getRelationType() == ModelRelation.HAS_ONE &&
										relatedModelField.getType().getSimpleName().equals(relatedModelclazz.getSimpleName())) {
									// A has-one field is of the related class itself, not a generic List.
									Class<?> relatedModelFieldGenericType = relatedModelField.getType();

									if (relatedModelFieldGenericType.getSimpleName().equals(
											relatedModelclazz.getSimpleName())) {

										String relationTableAlias = relationName;

										/*
										 * Sprawdzamy czy aby nie zostala juz uwzgledniony alias,
										 * blokuje to kolizje nazw. Dodajemy do hash-mapy aliasow
										 * relacji w przypadku braku wystepowania w niej tabeli
										 * relacji.
										 */
										if (!alreadyJoinedRelations.containsKey(sourceTableAlias + ":"
												+ relationTableAlias)) {
											// Informacja o rekordach
											for (Field relatedField : relationTableInfo.getFields()) {
												String columnName = "";

												/*
												 * Pomijamy sourceTable, gdy relacja prownadzi bezp-
												 * osrednio do niej
												 */
												if (sourceTableAlias.compareTo("t") != 0) {
													columnName += sourceTableAlias + ":";
												}
												columnName += relationTableAlias + ":"
														+ relationTableInfo.getColumnName(relatedField);
												/*
												* Obecnie stosujemy aliasy rozdzielone ":" i zwracamy wybierane rekordy
												* juz pod tym aliasem; pozniej kazdy rekord jest przypisywany ze wskazaniem
												* ktory model bedzie potrzebowal konkretnego pola
												*/
												select.select("`" + sourceRelation + "`.`"
														+ relationTableInfo.getColumnName(relatedField)
														+ "` as '" + columnName + "'");
											}

											from.leftJoin(relatedModelclazz)
												.as(sourceRelation).on(
													"`" + sourceRelation + "`." + "`"
													+ relation.getForeignKey() + "` = `"
													+ (sourceTableAlias.isEmpty() ? relation.getForeignKey() : sourceTableAlias.replaceAll(":", "."))
													+ "`.`" + relation.getRelationKey() + "`"
												);

											alreadyJoinedRelations.put(sourceTableAlias + ":" + relationTableAlias,
													true);
										}

										try {
											/*
											 * Przejscie do modelu relacji w celu przetworzenia
											 * kolejnego elementu sciezki relacji.
											 */
											if(sourceTableAlias.compareTo("t") == 0){
												sourceTableAlias = relationTableAlias;
											} else {
												sourceTableAlias = sourceTableAlias + ":" + relationTableAlias;
											}
											relationCursorObject = relatedModelclazz.newInstance();
										} catch (InstantiationException e) {
											nextRelation = false;
											ELogger.log(
													"Could not create instance of relation "
															+ currentRelationName + " for object "
															+ relatedModelclazz.getSimpleName(),
													relatedModelclazz.getSimpleName(), "error");
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											nextRelation = false;
											ELogger.log(
													"Could not create instance of relation "
															+ currentRelationName + " for object "
															+ relatedModelclazz.getSimpleName(),
													relatedModelclazz.getSimpleName(), "error");
											e.printStackTrace();
										}
									}
								}
							}
						}
					} else {
						// An unknown relation name is only logged. The query is still built from
						// the joins added so far.
						ELogger.log("Relation " + relationName + " is not defined in model "
								+ relationCursorObject.getClass().getSimpleName(),
								relationCursorObject.getClass().getSimpleName(), "error");
					}
				}
			}

			if (logExecutionTime) {
				relationEnd = System.currentTimeMillis();
				TIME_RELATION_BUILDING += relationEnd - relationStart;
			}
		}

		if (logExecutionTime) {
			applyEnd = System.currentTimeMillis();
			TIME_APPLYING_CRITERIA += applyEnd - applyStart;
		}

		return from;
	}

	/**
	 * Ustawia domysla subspope'e wedlug przeslanej w defaultScope definicji.
	 */
	private void applyDefaultScope() {
		DbCriteria scope = this.defaultScope();

		/*
		 * Dolaczenie kryteriow zwroconych przez metode defaultScope, o ile
		 * zostaly zdefiniowane.
		 */
		if (scope != null) {
			this.criteria.mergeWith(scope);
		}
	}

	/**
	 * Metoda resetujaca kryteria zapytania do BD, a tym samym takze applying
	 * zdefiniowane dla modelu pokadkolwiek.
	 * 
	 * @return obiekt modelu
	 */
	@SuppressWarnings("unchecked")
	public T resetScopes() {
		// This also drops the default scope, which is applied only in the constructor.
		this.criteria = new DbCriteria();
		return (T) this;
	}

	/**
	 * Tworzenie nowej instancji modelu. Metoda statyczna - umozliwia dostesp do
	 * modeli takze wylacznie dzieki metodom statycznym.
	 * 
	 * @param cls
	 *            klasa modelu
	 * @return instancja modelu danej klasy
	 */
	public static <T> T model(Class<T> cls) {
		// Needs an accessible no-argument constructor. On failure the stack trace is printed and
		// null is returned.
		try {
			return cls.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Pobiera wartosc atrybutu z danego wiersza, zalezna od klasy danego
	 * atrybutu.
	 * 
	 * @param cursor
	 *            lista wszystkich wartosci danego wiersza w tabeli
	 * @param columnIndex
	 *            indeks aktualnie przetwarzany z listy kolumn
	 * @param fieldType
	 *            klasa przetwarzanego atrybutu
	 * @return pobrana i sformatowana wartosc z kolumny
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object readValueFromCursor(Cursor cursor, int columnIndex, Class fieldType) {
		Object value = null;

		try {
			// Null-ness is recorded before the type switch. A serializer reads the column as its
			// stored type, and a NULL column must then give null instead of being passed to
			// deserialize.
			boolean columnNotNull = !cursor.isNull(columnIndex);
			// With a serializer, the column is read as the serializer's stored type and converted
			// back below.
			TypeSerializer parser = Cache.getParserForType(fieldType);
			if (parser != null) {
				fieldType = parser.getSerializedType();
			}

			if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
				value = (byte) cursor.getInt(columnIndex);
			} else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
				value = cursor.getShort(columnIndex);
			} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
				value = cursor.getInt(columnIndex);
			} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
				value = cursor.getLong(columnIndex);
			} else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
				value = cursor.getFloat(columnIndex);
			} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
				value = cursor.getDouble(columnIndex);
			} else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
				// Booleans are stored as integers: 0 reads as false and any other value as true.
				value = cursor.getInt(columnIndex) != 0;
			} else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
				// Only the first character is kept. An empty text value throws
				// StringIndexOutOfBoundsException, which is not caught here.
				value = cursor.getString(columnIndex).charAt(0);
			} else if (fieldType.equals(String.class)) {
				value = cursor.getString(columnIndex);
			} else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
				value = cursor.getBlob(columnIndex);
			} else if (ReflectionUtils.isModel(fieldType)) {
				// A model-typed field stores the related row's Id. The object comes from Cache
				// when present; otherwise it is queried by Id.
				// The query uses the alias "t", which loadFromCursor reads as the model's own columns.
				long entityId = cursor.getLong(columnIndex);
				Class<? extends Model> entityType = (Class<? extends Model>) fieldType;
				Model entity = Cache.getEntity(entityType, entityId);
				if (entity == null) {
					entity = new YiiSelect().from(entityType).as("t").where("Id=?", entityId).executeSingle();
				} else {
					// This counter rises whether or not logExecutionTime is set.
					MODELS_FROM_CACHE++;
				}
				value = entity;
			} else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
				Class<? extends Enum> enumType = (Class<? extends Enum>) fieldType;
				// Enums are stored by name(). A name with no matching constant throws
				// IllegalArgumentException, which is logged and gives null.
				value = Enum.valueOf(enumType, cursor.getString(columnIndex));
			}

			if (parser != null) {
				if (columnNotNull) {
					value = parser.deserialize(value);
				} else {
					value = null;
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(e.getMessage());
		} catch (SecurityException e) {
			Log.e(e.getMessage());
		}

		return value;
	}

	/**
	 * Ustawia wartosc atrybutow modelu oraz obiektow jego relacji na podstawie
	 * danych z kursora. Uzywane glownie przez orm.
	 * 
	 * @param cursor
	 *            lista wszystkich wartosci danego wiersza w tabeli
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void loadFromCursor(Class<? extends Model> type, Cursor cursor) {

		// This method makes two passes over the column names. The first pass creates the related
		// model objects named by aliased columns. The second copies each column value into this
		// model or into the related object its alias points to. LOAD_FROM_CURSOR_CALLS and
		// MODELS_FROM_CURSOR both rise once per call, and MODELS_FROM_CURSOR also rises for each
		// related object created.
		if (logExecutionTime)
			LOAD_FROM_CURSOR_CALLS++;

		long modelDeserializationStart = 0;
		long modelDeserializationEnd = 0;

		if (logExecutionTime)
			MODELS_FROM_CURSOR++;

		if (logExecutionTime) {
			modelDeserializationStart = System.currentTimeMillis();
		}

		long relationObjectsCreationStart = System.currentTimeMillis();

		HashMap<String, Object> relationalModelsHashMap = new HashMap<String, Object>();
		HashMap<String, ModelRelation> relationalModelsRelationsHashMap = new HashMap<String, ModelRelation>();

		String[] columnNames = cursor.getColumnNames();

		/**
		 * Utworzenie obiektow relacji
		 */
		for (int columnIndex = 0, columnsCount = columnNames.length; columnIndex < columnsCount; columnIndex++) {
			String field = columnNames[columnIndex];
			// Aliases follow the form built by applyCriteria. A plain name or "t:name" belongs to
			// this model, while "Kit:Painter:displayName" belongs to the object reached through
			// Kit and then Painter.
			String[] fieldName = field.split(":");

			if (fieldName.length > 1) {
				// Powiazane wlasciwosci, innych modeli
				if (fieldName[0].compareTo("t") != 0) {

					String relationName = fieldName[0];

					// relationName keeps every part but the last; "Kit:Painter:displayName" gives
					// "Kit:Painter".
					for (int nameIndex = 1; nameIndex < fieldName.length - 1; nameIndex++) {

						// Get records relations - even deeper structure included
						relationName += ":" + fieldName[nameIndex];
					}

					// Each distinct relation path is built once. Later columns of the same path
					// reuse the objects already set on the relation fields.
					if (relationalModelsHashMap.containsKey(relationName) == false) {
						String[] modelRelationsName = relationName.split(":");

						BaseDbModel<?> mainObject = this;

						/**
						 * Iteracja po relacjach
						 */
						for (int i = 0; i < modelRelationsName.length; i++) {
							String modelRelationName = modelRelationsName[i];

							// Each step resolves the relation on the object reached so far,
							// starting from this model.
							ModelRelation modelRelation = mainObject
									.getAttributeRelation(modelRelationName);

							if (modelRelationName == null) {
								throw new RuntimeException("Model: " + modelRelation.getModelClass().getSimpleName()
										+ " - could not find relation field: " + modelRelationName);
							}

							try {
								Field relatedModelField = mainObject.getModelField(modelRelation
										.getRelationAttribute());

								if (relatedModelField == null) {
									throw new RuntimeException("Model " + modelRelation.getModelClass().getSimpleName()
											+ " could not find relation field: " + modelRelation.getRelationAttribute());
								}

								relatedModelField.setAccessible(true);

								// An object is created only when the relation field is still null.
								// A value already present is kept and walked through, but it is
								// not registered in the map, so columns for that exact path are
								// skipped in the second pass.
								if (relatedModelField.get(mainObject) == null) {

									if (modelRelation.getRelationType() == ModelRelation.BELONGS_TO || modelRelation.getRelationType() == ModelRelation.HAS_ONE) {

										BaseDbModel<?> dbModel = modelRelation.getModelClass()
												.newInstance();

										relatedModelField.setAccessible(true);
										relatedModelField.set(mainObject, dbModel);

										// Every object created along the path is put under the
										// full path key. The key ends up mapping to the deepest
										// object created, which is the one the columns belong to.
										relationalModelsHashMap.put(relationName, dbModel);
										relationalModelsRelationsHashMap.put(relationName, modelRelation);

										ELogger.log("Model "
												+ mainObject.getClass().getSimpleName()
												+ ": created relation object: "
												+ modelRelation.getRelationAttribute());

										if (logExecutionTime)
											MODELS_FROM_CURSOR++;

									} else if (modelRelation.getRelationType() == ModelRelation.HAS_MANY) {
										// Nie potrzebny.
									}
								}

								// Only belongs-to and has-one links move the walk to the related object, which
								// is then treated as an existing row. For has-many the walk stays
								// on the same object.
								if (modelRelation.getRelationType() == ModelRelation.BELONGS_TO || modelRelation.getRelationType() == ModelRelation.HAS_ONE) {
									mainObject = (BaseDbModel<?>) relatedModelField.get(mainObject);
									mainObject.isNewRecord = false;

									if (mainObject.scenario.compareTo(SCENARIO_INSERT) == 0) {
										mainObject.scenario = SCENARIO_UPDATE;
									}
								} else if (modelRelation.getRelationType() == ModelRelation.HAS_MANY) {
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		long relationObjectsCreationEnd = System.currentTimeMillis();
		long relationObjectsCreationDelta = relationObjectsCreationEnd - relationObjectsCreationStart;

		long dataPopulatingStart = System.currentTimeMillis();

		// Second pass: the values are copied into the objects that the first pass created.
		columnNames = cursor.getColumnNames();
		for (int columnIndex = 0, columnsCount = columnNames.length; columnIndex < columnsCount; columnIndex++) {
			String field = columnNames[columnIndex];
			try {
				int cursorColumnIndex = cursor.getColumnIndex(field);

				String fieldName[] = field.split(":");

				if (fieldName != null && fieldName.length >= 1) {
					/*
					 * Pobranie informacji na temat klasy aktualnie przetwarzanego rekordu. Bez
					 * dodatkowych doczepin.
					 */
					String attributeName = "";
					BaseDbModel<?> currentObject;
					// A single name or "t:name" targets this model.
					if (fieldName.length == 1 || (fieldName.length == 2 && fieldName[0].compareTo("t") == 0)) {
						attributeName = fieldName[0];
						if (fieldName.length == 2) {
							attributeName = fieldName[1];
						}
						currentObject = this;
					} else {

						/**
						 * Ostatni element to nazwa atrybutu, poprzednie tworza sciezke relacji
						 * @example Kit:Painter:displayName, w fieldName bedzie ['Kit','Painter','displayName']
						 */
						attributeName = fieldName[fieldName.length - 1];
						String relationName = fieldName[0];

						for (int nameIndex = 1; nameIndex < fieldName.length - 1; nameIndex++) {
							relationName += ":" + fieldName[nameIndex];
						}
						// The object comes from the map filled in the first pass. A path with no
						// registered object gives null, and its columns are skipped.
						currentObject = (BaseDbModel<?>) relationalModelsHashMap.get(relationName);
					}

					if (currentObject != null) {
						// The field is found by the attribute part of the alias. An alias with no
						// matching field is logged and skipped.
						Field classField = YiiCache.getClassColumField(currentObject.getClass(), attributeName);
						if (classField != null) {
							classField.setAccessible(true);
                            Class<?> attributeClass = classField.getType();

                            Object value = readValueFromCursor(cursor, cursorColumnIndex, attributeClass);

							// A null value leaves the field as it was. A NULL column therefore
							// never clears a field, and a NULL column with a serializer keeps the
							// previous value.
							if (value != null) {
								classField.set(currentObject, value);
							}
						} else {
							ELogger.log("Could not find field for attribute: " + attributeName,
									currentObject.getClass().getSimpleName(), "error");
						}
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		if (logExecutionTime) {
			modelDeserializationEnd = System.currentTimeMillis();
			TIME_MODEL_FROM_CURSOR += modelDeserializationEnd - modelDeserializationStart;
		}

		long dataPopulatingEnd = System.currentTimeMillis();
		long dataPopulatingTime = dataPopulatingEnd - dataPopulatingStart;

		// After loading, the model counts as an existing row. Only the default "insert" scenario
		// is switched to "update"; a custom scenario is kept.
		this.isNewRecord = false;
		if (scenario.compareTo(SCENARIO_INSERT) == 0) {
			scenario = SCENARIO_UPDATE;
		}

		this.afterFind();
	}

	/**
	 * Zapis modelu do bazy danych z wykorzystaniem walidatora. WAzne jest, by
	 * wykorzystywac go w metodach tworzenia oraz edycji modeli! Wpp. nie beda
	 * uruchamiane wymagane walidatory.
	 * 
	 * @return czy zapis przebiegl pomyslnie
	 */
	@Override
	public boolean save() {
		return this.save(true);
	}

	/**
	 * Zapis modelu do bazy danych z wykorzystaniem walidatora oraz rzuceniem w
	 * razie bledow w walidacji wyjatka. WAzne jest, by wykorzystywac go w metodach
	 * tworzenia oraz edycji modeli! Wpp. nie beda uruchamiane wymagane walidatory.
	 * 
	 * @return czy zapis przebiegl pomyslnie
	 */
	public boolean saveOrThrow() throws RuntimeException {

		if (!this.save(true)) {
			throw new RuntimeException("Nie udalo sie zapisac do BD modelu: " + this.getClass().getSimpleName()
					+ ". Bledy walidacji: " + this.getErrors().toString());
		}

		return true;
	}

	/**
	 * Zapis modelu do bazy danych. Metoda ta uruchomic nalezy wylacznie, gdy model
	 * zostal wczesniej zwalidowany za pomoca .validate(), lub w przypadku
	 * indentycznie zwalidowanego modelu duplikowanego.
	 * 
	 * @return czy zapis przebiegl pomyslnie
	 */
	public final boolean save(boolean validate) {

		boolean result = false;

		// With validate set to true, beforeSave runs only after validation has passed. With
		// validate set to false, both validation and beforeSave are skipped.
		if (validate == true && (this.validate() == false || this.beforeSave() == false))

		{
			if (this.getErrors().size() > 0) {
				// Przesylanie raportu o bledach
				ELogger.log(this.getClass().getSimpleName() + " model save validation errors: "
						+ this.getErrors().toString(), "MODEL SAVE ERROR", "error");
			}
		} else {

			if (this.saveModelToDb()) {
				// isNewRecord switches only after a successful write, so a failed insert is
				// retried as an insert on the next save.
				if (this.isNewRecord) {
					this.isNewRecord = false;

					if (scenario.compareTo(SCENARIO_INSERT) == 0) {
						scenario = SCENARIO_UPDATE;
					}
				}

				// afterSave runs before the cached entity is replaced.
				this.afterSave();

				/*
				 * Aktualizacja obiektu modelu w pamieci
				 */
				Cache.replaceEntity(this);

				result = true;

			} else {
				if (this.getErrors().size() > 0) {
					// Przesylanie raportu o bledach
					ELogger.log(this.getClass().getSimpleName() + " model save validation errors: "
							+ this.getErrors().toString(), "MODEL SAVE ERROR", "error");
				}
			}
		}

		return result;
	}

	/**
	 * Podstawowa metoda zapisu modelu do bazy danych - dodaje rekord, gdy model
	 * jest nowy (isNewRecord), a w przeciwnym razie uaktualnia rekord o Id rownym mId.
	 */
	private boolean saveModelToDb() {
		SQLiteDatabase db = Cache.openDatabase();
		boolean result = false;

		ContentValues values = new ContentValues();
		// Every mapped field is written, nulls included, so an update overwrites all columns and
		// not only the changed ones.
		for (Field field : this.mTableInfo.getFields()) {
			final String fieldName = this.mTableInfo.getColumnName(field);
            Class<?> fieldType = field.getType();
			field.setAccessible(true);

			try {
				Object value = field.get(this);

				if (value != null) {
					final TypeSerializer typeSerializer = Cache.getParserForType(fieldType);

					if (typeSerializer != null) {
						value = typeSerializer.serialize(value);

						if (value != null) {
							// After serializing, the runtime class of the value picks the branch
							// below, so the serializer's output type decides how the column is
							// written.
							fieldType = value.getClass();
							// A type mismatch is only warned about; the value is still written by
							// its actual class.
							if (!fieldType.equals(typeSerializer.getSerializedType())) {
								Log.w( String.format("TypeSerializer returned wrong type: expected a %s but got a %s",
												typeSerializer.getSerializedType(), fieldType));
							}
						}
					}
				}

				// A non-null value whose type has no branch below is left out of ContentValues, so
				// its column is not written.
				if (value == null) {
					values.putNull("`" + fieldName + "`");
				} else if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
					values.put("`" + fieldName + "`", (Byte) value);
				} else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
					values.put("`" + fieldName + "`", (Short) value);
				} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
					values.put("`" + fieldName + "`", (Integer) value);
				} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
					values.put("`" + fieldName + "`", (Long) value);
				} else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
					values.put("`" + fieldName + "`", (Float) value);
				} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
					values.put("`" + fieldName + "`", (Double) value);
				} else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
					values.put("`" + fieldName + "`", (Boolean) value);
				} else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
					values.put("`" + fieldName + "`", value.toString());
				} else if (fieldType.equals(String.class)) {
					values.put("`" + fieldName + "`", value.toString());
				} else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
					values.put("`" + fieldName + "`", (byte[]) value);
				} else if (ReflectionUtils.isModel(fieldType)) {
					values.put("`" + fieldName + "`", ((Model) value).getId());
				} else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
					// Enum constants are written by name(), which matches Enum.valueOf when
					// reading.
					values.put("`" + fieldName + "`", ((Enum) value).name());
				}
			} catch (IllegalArgumentException e) {
				Log.e(e.getClass().getName(), e);
			} catch (IllegalAccessException e) {
				Log.e(e.getClass().getName(), e);
			}
		}

		if (isNewRecord == true) {

			mId = db.insert("`" + this.mTableInfo.getTableName() + "`", null, values);
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, so after a failed
			// insert mId holds -1.
			result = (mId > 0);

		} else {

			// The update matches on mId. If no row matches, it returns 0 and counts as a failure.
			int updated = db.update("`" + this.mTableInfo.getTableName() + "`", values, "Id=" + mId, null);
			result = (updated > 0);
		}

		return result;
	}

	/**
	 * Czyszczenie listy bledow modelu.
	 */
	public void clearErrors() {
		this.errors.clear();
	}

	/**
	 * Dodawanie bledu atrybutu mododelu. Bledy sa dodawane kumulatywnie, i do
	 * wielu parametrow modelu.
	 * 
	 * @param attribute
	 *            nazwa atrybutu
	 * @param error
	 *            jednorazowo, do atrybutu dodawany jest jeden blad
	 */
	public void addError(String attribute, String error) {
		if (this.errors.containsKey(attribute)) {
			this.errors.get(attribute).add(error);
		} else {
			ArrayList<String> list = new ArrayList<String>();
			list.add(error);
			this.errors.put(attribute, list);
		}
	}

	/**
	 * Pobranie bledow atrybutu.
	 * 
	 * @param attribute
	 *            nazwa atrybutu
	 * @return lista bledow atrybutu lub null, gdy atrybut nie ma bledow
	 */
	public ArrayList<String> getErrors(String attribute) {
		return this.errors.containsKey(attribute) ? this.errors.get(attribute) : null;
	}

	/**
	 * Pobiera pierwszy blad ktory natapil w walidowaniu atrybutu.
	 * 
	 * @param attribute
	 *            nazwa atrybutu modelu
	 * @return tresc bledu
	 */
	public String getAttributeFirstError(String attribute) {
		// Returns an empty string, not null, when the attribute has no errors.
		return this.errors.containsKey(attribute) ? this.errors.get(attribute).get(0) : "";
	}

	/**
	 * Pobranie mapy bledow.
	 * 
	 * @return liste bladow modelu w jego atrybutach
	 */
	public final HashMap<String, ArrayList<String>> getErrors() {
		// The live map is returned, so changes made by the caller affect hasErrors().
		return this.errors;
	}

	/**
	 * Czy wystepuja jakies bledy atrybutow
	 * 
	 * @return jesli true - wystepuja bledy parametrow
	 */
	public boolean hasErrors() {
		return !this.errors.isEmpty();
	}

	/**
	 * Czy wystepuja jakies bledy daneg oatrybutu
	 * 
	 * @param attribute
	 *            nazwa atrybutu modelu
	 * @return jesli true - wystepuja bledy danego parametru
	 */
	public boolean hasErrors(String attribute) {
		return this.errors.containsKey(attribute);
	}

	/**
	 * Metoda wykonywana przed usunieciem modelu.
	 * 
	 * @return czy kontynuowac wykonywanie metody delete()
	 */
	public boolean beforeDelete() {
		return true;
	}

	/**
	 * Metoda wykonywana po usunieciu modelu z bazy danych.
	 */
	public void afterDelete() {
	}

	/**
	 * Metoda usuwajaca model z bazy danych.
	 * 
	 * @return czy funkcja przebiegla pomyslnie
	 */
	@Override
	public final boolean delete() {
		boolean result = false;

		// A model that was never saved is not deleted. It returns false without calling
		// beforeDelete.
		if (this.isNewRecord == false) {
			if (this.beforeDelete()) {
				if (super.delete() == true) {
					this.afterDelete();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Metoda usuwajaca model z bazy danych - z wyrzuciemem wyjatku w przypadku
	 * niepowodzenia.
	 * 
	 * @return czy funkcja przebiegla pomyslnie
	 */
	public boolean deleteOrThrow() throws RuntimeException {

		if (!this.delete()) {
			throw new RuntimeException("Nie udalo sie usunac modelu z BD: " + this.getClass().getSimpleName());
		}

		return true;
	}

	/**
	 * Uuwa wszystkie obecne rekordy tabeli.
	 * 
	 * @return liczba usunetych rekordow
	 */
	public int deleteAll() {

		SQLiteDatabase localDatabase = Cache.openDatabase();
		// The where clause "1" makes SQLiteDatabase.delete return the number of deleted rows; with
		// a null where clause that count is not reported.
		int deleted = localDatabase.delete("`" + this.mTableInfo.getTableName() + "`", "1", null);
		return deleted;
	}

	/**
	 * Usuwanie rekordow zgodnie ze zdefiniowanymi kryteriami.
	 * 
	 * @param criteria
	 *            kryteria zapytan do BD
	 * @return liczba usunetych rekordow
	 */
	public int deleteAll(DbCriteria criteria) {
		
		// With no condition, the delete matches every row. The caller's criteria object is
		// changed.
		if (!criteria.hasCondition()) {
			criteria.setCondition("1");
			criteria.setParams(new ArrayList<String>());
		}

		// The criteria are merged into this instance's criteria, so the default scope and any
		// earlier conditions also restrict the delete.
		this.criteria.mergeWith(criteria, true);

		SQLiteDatabase localDatabase = Cache.openDatabase();

		// Some conditions (in-conditions, merged criteria, the default scope) name their columns
		// through the table alias, so the rows are chosen by a select that defines it.
		String table = "`" + this.mTableInfo.getTableName() + "`";
		int deleted = localDatabase.delete(table, "Id IN (SELECT Id FROM " + table + " AS `" + this.criteria.getAlias()
				+ "` WHERE " + this.criteria.getCondition(true) + ")", this.criteria.getParamsAsArray());
		return deleted;
	}

	/**
	 * Usuwanie rekordow zgodnie ze zdefiniowanymi kryteriami.
	 * 
	 * @param condition
	 *            kryteria zapytan do BD
	 * @param values
	 *            wartosci parametrow
	 * @return liczba usunetych rekordow
	 */

	public int deleteAll(String condition, String[] values) {
		
		// A null or empty condition deletes every row, and any values are dropped.
		if (condition == null || condition.isEmpty()) {
			condition = "1";
			values = null;
		}
		
		SQLiteDatabase localDatabase = Cache.openDatabase();
		int deleted = localDatabase.delete(this.mTableInfo.getTableName(), condition, values);
		return deleted;
	}

	/**
	 * Usuwanie rekordow zgodnie ze zdefiniowanymi kryteriami.
	 * 
	 * @param params
	 *            lista nazw parametrow
	 * @param values
	 *            lista wartosci parametrow
	 * @return liczba usunetych rekordow
	 */
	public int deleteAllByAttributes(String[] params, String[] values) {
		if (params.length != values.length) {
			throw new RuntimeException("Parameters list length does not match attributes list length");
		}

		DbCriteria criteria = new DbCriteria();
		for (int i = 0; i < params.length; i++) {
			criteria.addCondition(params[i] + " = ?", new String[] { values[i] });
		}

		return deleteAll(criteria);
	}

    /**
     * Pobranie kryteriow zapytan do bazy danych.
     *
     * @return kryteria przetwarzania zapytan
     */
    public DbCriteria getDbCriteria() {
        return this.criteria;
    }

    /**
     * Pobranie scenariusza modelu.
     *
     * @return scenariusz modelu
     */
    public String getScenario() {
        return this.scenario;
    }

    /**
     * Metoda ustawiajaca aktualny scenariusz modelu
     *
     * @param scenario scenariusz modelu
     */
    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    /**
     * Metoda ustalajaca domyslny scenariusz dla modelu. Domyslny scenariusz to taki,
     * gdzie odpowiednim jest tylko update/insert.
     *
     */
    public void setDefaultScenario() {
        // Scenarios other than insert and update are replaced here according to isNewRecord.
        if (this.isNewRecord) {
            this.setScenario(SCENARIO_INSERT);
        } else {
            this.setScenario(SCENARIO_UPDATE);
        }
    }

    /**
     * Metoda zwracajaca domysly scope dla modelu - czyli kryteria zapytan
     * dolaczane do kryteriow kazdego nowo utworzonego obiektu modelu.
     *
     * @return obiekt kryteriow zapytan do bazy danych
     */
    public DbCriteria defaultScope() {
        return null;
    }

    /**
     * Metoda pobierajaca liste nazw atrybutow modelu, ktore sa relacyjne.
     *
     * @return lista atrybutow modelu
     */
    private String[] getRelationalAttributesNames() {
        String[] result;

        if (this.relations() == null) {
            result = new String[0];
        } else {
            result = new String[this.relations().length];

            int i = 0;
            for (ModelRelation relation : this.relations()) {
                result[i] = relation.getRelationAttribute();
                i++;
            }
        }

        return result;
    }

    /**
     * Zwraca obiekt ModelRelation na podstawie zdefiniowanej nazwy atrubytu relacji
     * w metodzie relations().
     *
     * @param attribute wskazana nazwa atrybutu relacji
     * @return obiekt ModelRelation
     */
    private ModelRelation getAttributeRelation(String attribute) {
    	ModelRelation result = null;
        for (ModelRelation relation : this.relations()) {
            if (relation.getRelationAttribute().compareTo(attribute) == 0) {
                result = relation;
                break;
            }
        }
        return result;
    }

    /**
     * Metoda zwracajaca wartosc TRUE, gdy pole relacji obiektu modelu ma juz
     * ustawiona wartosc
     *
     * @param relationName nazwa atrybutu relacji
     * @return czy relacja zostala juz zalazdowana
     */
    public boolean hasRelationLoaded(String relationName) {
        boolean res = false;

        ModelRelation relation = this.getAttributeRelation(relationName);

        if (relation != null) {
            Field relationModelField = null;

            // Get current class or closest superclass where the required field is present
            Class<?> clz = this.getClass();
            // Searches this class and its superclasses down to BaseDbModel; a field declared in
            // Model is not considered.
            while (relationModelField == null && BaseDbModel.class.isAssignableFrom(clz)) {
                try {
                    relationModelField = clz.getDeclaredField(relationName);
                } catch (NoSuchFieldException e) {
                    clz = clz.getSuperclass();
                }
            }

            if(relationModelField != null){
                try {
                    relationModelField.setAccessible(true);
                    if(relationModelField.get(this) != null)
                        res = true;
                } catch( IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new RuntimeException("Relation: " + relationName + " is not defined in model: "
                    + this.getClass().getSimpleName());
        }

        return res;
    }

    /**
     * Metoda dociagajaca obiekt modelu bedacy w relacji, sprawdzajaca dla takiej relacji
     * konieczne obslugiwane relacje (lazy) w okreslonej metodzie modelu relations.
     *
     * Uwaga: ta metoda modyfikuje obecny obiekt modelu bez mozliowsci cofniecia!
     *
     * @param relationName nazwa obslugiwanej relacji
     */
    public void lazyLoadRelation(String relationName) {
        this.lazyLoadRelation(relationName, null, false);
    }

    /**
     * Metoda dociagajaca obiekt modelu bedacy w relacji, sprawdzajaca dla takiej relacji
     * konieczne obslugiwane relacje (lazy) w okreslonej metodzie modelu relations.
     *
     * Uwaga: ta metoda modyfikuje obecny obiekt modelu bez mozliwosci cofniecia!
     *
     * @param relationName nazwa obslugiwanej relacji
     * @param forceRefresh czy nalezy koniecznie odswiezyc wartosci
     */
    public void lazyLoadRelation(String relationName, boolean forceRefresh) {
        this.lazyLoadRelation(relationName, null, forceRefresh);
    }

    /**
     * Metoda dociagajaca obiekt modelu bedacy w relacji, sprawdzajaca dla takiej relacji
     * konieczne obslugiwane relacje (lazy) w okreslonej metodzie modelu relations.
     *
     * Uwaga: ta metoda modyfikuje obecny obiekt modelu bez mozliwosci cofniecia!
     *
     * @param relationName nazwa obslugiwanej relacji
     * @param additionalCriteria dodatkowe kryteria do wykorzystania przy przetwarzaniu kryteriow
     */
    public void lazyLoadRelation(String relationName, DbCriteria additionalCriteria, boolean forceRefresh) {
        ModelRelation relation = this.getAttributeRelation(relationName);

        if (relation != null) {
            Field relationModelField = null;

            // Get current class or closest superclass where the required field is present
            Class<?> clz = this.getClass();
            while (relationModelField == null && BaseDbModel.class.isAssignableFrom(clz)) {
                try {
                    relationModelField = clz.getDeclaredField(relationName);
                } catch (NoSuchFieldException e) {
                    clz = clz.getSuperclass();
                }
            }

            if (relationModelField != null) {
                try {
                    this.handleRelationField(relation, relationModelField, additionalCriteria, forceRefresh);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } else {
                throw new RuntimeException("Could not find model relation attribute: " + relationName);
            }
        } else {
            throw new RuntimeException("Relation: " + relationName + " is not defined in model: "
                    + this.getClass().getSimpleName());
        }
    }

    /**
     * Obsluga pojedynczej relacji w modelu
     *
     * @param relation obiekt modelu klasy ModelRelation
     * @param relationModelField pole modelu - relacji
     * @param additionalCriteria kryteria zapytan do bazy danych
     * @param forceRefresh czy relacja ma byc dociagnieta takze wtedy, gdy zostala
     *      juz zalazdowana
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchFieldException
     */
    private void handleRelationField(ModelRelation relation, Field relationModelField,
            DbCriteria additionalCriteria, boolean forceRefresh)
            throws IllegalArgumentException, IllegalAccessException, InstantiationException, NoSuchFieldException {
        relationModelField.setAccessible(true);

        // A relation field that already holds a value counts as loaded, even if it was set by
        // hand.
        if(relationModelField.get(this) != null)
            this.loadedRelationsMap.put(relationModelField.getName(), true);

        // Without forceRefresh, a relation that is already loaded is left untouched.
        if (forceRefresh || !this.loadedRelationsMap.containsKey(relationModelField.getName())) {
            // Tworzenie obiektu modelu do obslugi relacji
            BaseDbModel<?> model = relation.getModelClass().newInstance();

            DbCriteria criteria = new DbCriteria();

            // Starts from the relation's own criteria. The new model's constructor has already
            // applied its default scope, and find or findAll merges this criteria into it.
            if (relation.getCriteria() != null) {
                criteria.mergeWith(relation.getCriteria());
            }

            if (relation.getRelationType() == ModelRelation.BELONGS_TO) {
                Field foreignKeyField = this.getModelField(relation.getForeignKey());
                foreignKeyField.setAccessible(true);

                // The foreign key value is turned into a string: a key of 42 gives "42", and a
                // null key gives "null".
                criteria.addCondition(relation.getRelationKey(), "" + foreignKeyField.get(this));

                if (additionalCriteria != null)
                    criteria.mergeWith(additionalCriteria);

                BaseDbModel<?> relatedModel = (BaseDbModel<?>) model.find(criteria);
                relationModelField.set(this, relatedModel);
                this.loadedRelationsMap.put(relationModelField.getName(), true);
            } else if (relation.getRelationType() == ModelRelation.HAS_MANY) {
                String val;
                // For has-many and has-one, a relation key of "Id" uses this model's own Id.
                // Otherwise it uses the value of this model's field named by the relation key.
                if (relation.getRelationKey().compareTo("Id") == 0) {
                    val = "" + this.getId();
                } else {
                    Field relationKeyField = this.getModelField(relation.getRelationKey());
                    relationKeyField.setAccessible(true);
                    val = "" + relationKeyField.get(this);
                }
                criteria.addCondition(relation.getForeignKey(), val);
                if (additionalCriteria != null) {
                    criteria.mergeWith(additionalCriteria);
                }

                List<BaseDbModel<?>> modelsList = (List<BaseDbModel<?>>) model.findAll(criteria);
                relationModelField.set(this, modelsList);
                this.loadedRelationsMap.put(relationModelField.getName(), true);
            } else if (relation.getRelationType() == ModelRelation.HAS_ONE) {
                String val;
                if (relation.getRelationKey().compareTo("Id") == 0) {
                    val = "" + this.getId();
                } else {
                    Field relationKeyField = this.getModelField(relation.getRelationKey());
                    relationKeyField.setAccessible(true);
                    val = "" + relationKeyField.get(this);
                }
                criteria.addCondition(relation.getForeignKey(), val);
                if (additionalCriteria != null)
                    criteria.mergeWith(additionalCriteria);

                BaseDbModel<?> relatedModel = (BaseDbModel<?>) model.find(criteria);
                relationModelField.set(this, relatedModel);

                this.loadedRelationsMap.put(relationModelField.getName(), true);
            }
        }
    }

    /**
     * Metoda sprawdzajaca poprawnosc istnienia pol relacyjnych modelu.
     */
    private void checkRelationalFields() {
        // Every relation in relations() needs a field of the same name in this class or in a
        // superclass down to BaseDbModel. Otherwise construction fails with a message naming the
        // expected declaration.
        for (String attribute : this.getRelationalAttributesNames()) {
        	ModelRelation relation = this.getAttributeRelation(attribute);

        	Field relationModelField = null;

            Class<?> clz = this.getClass();
            while (relationModelField == null && BaseDbModel.class.isAssignableFrom(clz)) {
                try{
                    relationModelField = clz.getDeclaredField(attribute);
                }catch(NoSuchFieldException e){
                	clz = clz.getSuperclass();
                }
            }
            
        	if(relationModelField == null) {
        		if (relation.getRelationType() == ModelRelation.BELONGS_TO) {
					throw new RuntimeException("Model: " + this.getClass().getSimpleName()
							+ " you need to declare private field " + relation.getModelClass().getSimpleName()
							+ " " + attribute + " for relation: " + attribute);
	        	}
	        	if (relation.getRelationType() == ModelRelation.HAS_MANY) {
					throw new RuntimeException("Model: " + this.getClass().getSimpleName()
							+ " you need to declare private field List<" + relation.getModelClass().getSimpleName()
							+ "> " + attribute + " for relation: " + attribute);
                }
                if (relation.getRelationType() == ModelRelation.HAS_ONE) {
					throw new RuntimeException("Model: " + this.getClass().getSimpleName()
							+ " you need to declare private field " + relation.getModelClass().getSimpleName()
							+ " " + attribute + " for relation: " + attribute);
                }
        	}
        }
    }

    /**
     * Ustawia wartosc atrybutu modelu na podstawie wartosci z tablicy gdzie indeksy
     * tablicy maja korespondowac z indeskami atrybutu, a w wartosciach podstawiane
     * sa wartosci atrybutow. Zwykle uzywana w petlach, dlatego zwraca brak wyjatkow,
     * poniewaz jedynie ustawiane sa wartosci dla atybutow, ktore istnieja w modelu.
     * Zas, dla wyjatkow dane wychodzace poza zakres danych modelu, wywolywany jest
     * komunikat error.
     *
     * @param attributes lista nazw atrybutow modelu
     * @param values lista wartosci odpowidajacych kolejnym atrybutom
     */
    public void setAttributes(String[] attributes, String[] values) {

        int i = 0;

        for (String attribute : attributes) {
            try {
                // getField finds only public fields, inherited ones included; other names are
                // logged and skipped. Values are matched by position, so values needs at least as
                // many entries as attributes.
                Field attributeField = this.getClass().getField(attribute);

                attributeField.setAccessible(true);
                // A value that cannot be parsed becomes null.
                attributeField.set(this, parseAttributeValueFromString(attributeField, values[i]));

            } catch (NoSuchFieldException e) {
                ELogger.log("Try to set undefined attribute: " + attribute + " in model: "
                        + this.getClass().getSimpleName(), this.getClass().getSimpleName(), "warning");
            } catch (IllegalAccessException e) {
                ELogger.log("Could not gain access to set attribute: " + attribute + " in model: "
                        + this.getClass().getSimpleName() + ". " + e.getMessage(), this.getClass()
                        .getSimpleName(), "warning");
            }

            i++;
        }
    }

    /**
     * Na podstawie przeslanej mapy wartosci atrybutow modeli, ustawia parametry
     * modelu
     * 
     * @param attributesValuesMap
     *            mapa atrybutow i ich wartosci
     */
    public void setAttributes(HashMap<String, String> attributesValuesMap) {
        for (String attribute : attributesValuesMap.keySet()) {
            try {
                Field attributeField = this.getClass().getField(attribute);

                attributeField.setAccessible(true);
                attributeField.set(this, this.parseAttributeValueFromString(attributeField, attributesValuesMap.get(attribute)));

            } catch (NoSuchFieldException e) {
                ELogger.log("Próba ustawienia niezdefiniowanego atrybutu: " + attribute + " w klasie: "
                        + this.getClass().getSimpleName(), this.getClass().getSimpleName(), "warning");
            } catch (IllegalAccessException e) {
                ELogger.log("Nie mozna uzyskac dostępu do atrubutu: " + attribute + " w klasie: "
                        + this.getClass().getSimpleName() + ". " + e.getMessage(), this.getClass()
                        .getSimpleName(), "warning");
            }
        }
    }

    /**
     * Metoda kopiuje na obecny model wszystkie pola innego modelu.
     * 
     * @param model
     *            model, ktorego wartosci kopiowane sa do obecnego modelu
     */
    public void setAttributes(T model) {
        setAttributes(model, null);
    }

	/**
	 * Metoda kopiuje na obecny model wskazane atrybuty innego modelu.
	 *
	 * @param model model, ktorego wartosci kopiowane sa do obecnego modelu
	 * @param attributes lista nazw atrbytow modelu, ktore zostac maja w formie
	 *		 przesyconej jako lista do podanego model
	 */
	public void setAttributes(T model, String[] attributes) {
		List<String> attributesList = null;
		
		if(attributes != null)
			attributesList = Arrays.asList(attributes);
		
		// With no list, every field declared from this class up to Model is copied, including this
		// class's own state such as criteria, errors and loadedRelationsMap. Only mId, isNewRecord
		// and scenario are kept; these names are compared case-insensitively.
		for (Field targetField : getModelFields()) {
			try {

				// Pole Id jest natywne; oraz pole z informacja o tym, czy model jest "nowy" lub wystepuje juz w BD
				if (!targetField.getName().equalsIgnoreCase("mId") &&
						!targetField.getName().equalsIgnoreCase("isNewRecord") &&
						!targetField.getName().equalsIgnoreCase("scenario") &&
						(attributes == null || attributesList.contains(targetField.getName()))
						) {
					// The source field is looked up on this model's class, so the source model
					// should be of the same class.
					Field sourceField = this.getModelField(targetField.getName());
					
					sourceField.setAccessible(true);
					targetField.setAccessible(true);
					
					// A null model causes a NullPointerException for each field, which is caught
					// and printed.
					targetField.set(this, sourceField.get(model));
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Metoda pobierajaca Field na podstawie jego nazwy z obiektu modelu. W
	 * przypasdku braku okreslonego pola - zwracana jest wartosc NULL
	 * 
	 * @param fieldName
	 *            nazwa pola modelu
	 * @return Field
	 */
	private Field getModelField(String fieldName) {
		Field field = null;
		
		Class<?> clz = this.getClass();
		// Walks up to and including Model. A field redeclared in a subclass wins over the
		// superclass one.
		while(field == null && clz != null && Model.class.isAssignableFrom(clz)){
			try {
				field = clz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				field = null;
			}
			clz = clz.getSuperclass();
		}
		
		return field;
	}
	
	/**
	 * Metoda pobierajaca Fields modelu na podstawie jego nazwy z obiektu modelu.
	 * Zwraca rowniez informacje na temat dziedziczonych pol z nadklasy. Usuwane
	 * sa duplikaty pol o identycznej nazwie w nadklasie i podklasie.
	 * 
	 * @return Lista atrybutow modelu
	 */
	private List<Field> getModelFields() {
		HashMap<String, Field> fieldsMap = new HashMap<String, Field>();

		List<Field> fields = new ArrayList<Field>();

		Class<?> clz = this.getClass();
		// The subclass field is kept when a superclass declares the same name. The result comes
		// from a HashMap, so its order is not defined.
		while (clz != null && Model.class.isAssignableFrom(clz)) {
			for (Field field : clz.getDeclaredFields()) {
				if (fieldsMap.containsKey(field.getName()) == false) {
					fieldsMap.put(field.getName(), field);
				}
			}
			clz = clz.getSuperclass();
		}

		for (Field map_value : fieldsMap.values()) {
			fields.add(map_value);
		}

		return fields;
	}

    /**
     * Parsuje wartosc danego Filed, na podstawie jego deklaracji klasowej
     * i deklaruje wartsoc Field-a, w instancji klasy danego obiektu modelu.
     *
     * W razie bledow, zwraca w miejscu wartosci NULL
     *
     * @param attributeField obiket atrybutu przetwarzanego parametru modelu
     * @param stringValue wartosc atrybutu w postaci string
     * @return wartosc przeksztalconego atrybutu
     */
    private Object parseAttributeValueFromString(Field attributeField, String stringValue) {
        Object value = null;

        try {
            Class<?> attributeClass = attributeField.getType();

            if (attributeClass.equals(Byte.class) || attributeClass.equals(byte.class)) {
                value = Byte.parseByte(stringValue);
            } else if (attributeClass.equals(Short.class) || attributeClass.equals(short.class)) {
                value = Short.parseShort(stringValue);
            } else if (attributeClass.equals(Integer.class) || attributeClass.equals(int.class)) {
                value = Integer.parseInt(stringValue);
            } else if (attributeClass.equals(Long.class) || attributeClass.equals(long.class)) {
                value = Long.parseLong(stringValue);
            } else if (attributeClass.equals(Float.class) || attributeClass.equals(float.class)) {
                value = Float.parseFloat(stringValue);
            } else if (attributeClass.equals(Double.class) || attributeClass.equals(double.class)) {
                value = Double.parseDouble(stringValue);
            } else if (attributeClass.equals(Boolean.class) || attributeClass.equals(boolean.class)) {
                // Booleans are parsed as integers. "0" gives false, while "1" or "7" gives true.
                // "true" fails to parse and gives null.
                value = Integer.parseInt(stringValue) != 0;
            } else if (attributeClass.equals(Character.class) || attributeClass.equals(char.class)) {
                // Only the first character is used. An empty string throws
                // StringIndexOutOfBoundsException, which is not caught here.
                value = stringValue.charAt(0);
            } else if (attributeClass.equals(String.class)) {
                value = stringValue;
            } else if (attributeClass.equals(Date.class)) {
                value = DateHelper.parseDate(stringValue);
            }
        } catch (NumberFormatException e) {
            ELogger.log("Błąd paroswania atrybutu: " + attributeField.getName()
                    + " w klasie: " + this.getClass().getSimpleName() + ". "
                    + e.getMessage(), this.getClass().getSimpleName(), "warning");
        } catch (IllegalArgumentException e) {
            ELogger.log("Błąd paroswania atrybutu: " + attributeField.getName()
                    + " w klasie: " + this.getClass().getSimpleName() + ". "
                    + e.getMessage(), this.getClass().getSimpleName(), "warning");
        }

        // Types with no branch above, and values that fail to parse, give null.
        return value;
    }

    /**
     * Odswiezanie wartosci modelu.
     */
    @SuppressWarnings("unchecked")
    public void refresh() {
        // Only saved records are refreshed. The model is removed from Cache before reloading and
        // put back afterwards, and a failure is only logged.
        if (!this.isNewRecord) {

            // Usuwa model z pamieci
            Cache.removeEntity(this);
            try {
                Type t = this.getClass().getGenericSuperclass();
                ParameterizedType pt = (ParameterizedType) t;
                Class<T> classType = (Class<T>) pt.getActualTypeArguments()[0].getClass();
                // findByPk adds to this instance's criteria, so the default scope and any earlier
                // conditions also apply.
                T model = this.findByPk(this.getId().longValue());
                // Copies every field except mId, isNewRecord and scenario.
                this.setAttributes(model);
                Cache.replaceEntity(this);
            } catch (Exception e) {
                ELogger.log("Nie udalo sie odswiezyc modelu: " + this.getClass().getSimpleName()
                        + " w metodzie refresh()", this.getClass().getSimpleName(), "warn");
            }
        }
    }

    /**
     * Zwraca liste relacji modelu.
     * 
     * @return lista relacji modelu.
     */
    public abstract ModelRelation[] relations();

    /**
     * Zwraca liste regul walidacji modelu.
     * 
     * @return lista regul walidacji
     */
    public abstract String[][] rules();

    /**
     * Uzupelnia wartosci etykiet atrybutow modelu.
     */
    public abstract void setAttributeLabels();
}
