/*
 * Declares the test models that the ORM tests work on: each nested class maps to a table through
 * @Table, and each annotated field maps to a column through @Column. Fields without @Column hold
 * related models that are declared in relations(), or values that only the rules use. TBase gives
 * models empty rules, no relations and no labels, so each model overrides only what its tests
 * need. TValida carries one rule for each validator kind, TLibro can veto deletes and counts them
 * in a static counter, TActivo adds a default scope, and TRegla reads its rules and relations from
 * static fields that a test assigns.
 */
package pl.briletia.androyiid;

import java.util.Date;
import java.util.List;

import pl.briletia.androyiid.base.Model;
import pl.briletia.androyiid.base.annotation.Column;
import pl.briletia.androyiid.base.annotation.Table;

/**
 * Test-only models, declared as a caller of the ORM declares them.
 */
public class TModelos {

    public enum Estado { ACTIVO, BAJA }

    /** No rules, relations or labels unless a model declares them. */
    public abstract static class TBase<T extends Model> extends BaseDbModel<T> {
        @Override
        public ModelRelation[] relations() {
            // A new empty array on each call, meaning the model has no relations.
            return new ModelRelation[0];
        }

        @Override
        public String[][] rules() {
            return new String[0][];
        }

        @Override
        public void setAttributeLabels() {
        }
    }

    @Table(name = "t_tipos")
    public static class TTipos extends TBase<TTipos> {
        @Column(name = "texto") public String texto;
        @Column(name = "entero") public int entero;
        @Column(name = "enteroObj") public Integer enteroObj;
        @Column(name = "largo") public long largo;
        @Column(name = "largoObj") public Long largoObj;
        @Column(name = "corto") public short corto;
        @Column(name = "cortoObj") public Short cortoObj;
        @Column(name = "octeto") public byte octeto;
        @Column(name = "octetoObj") public Byte octetoObj;
        @Column(name = "flotante") public float flotante;
        @Column(name = "doble") public Double doble;
        @Column(name = "logico") public boolean logico;
        @Column(name = "letra") public char letra;
        @Column(name = "datos") public byte[] datos;
        @Column(name = "estado") public Estado estado;
        @Column(name = "pintor") public TPintor pintor;
    }

    @Table(name = "t_pintor")
    public static class TPintor extends TBase<TPintor> {
        @Column(name = "nombre") public String nombre;
        /**
         * This field is not a column; it is filled through the kits relation below.
         */
        public List<TKit> kits;
        public TTaller taller;
        public List<TLibro> libros;

        @Override
        public ModelRelation[] relations() {
            // Each relation gives the field name, the kind, the target class and the linking
            // column; libros gives two names, nombre and autor, instead of the pintorId key that
            // the other two use.
            return new ModelRelation[] {
                    new ModelRelation("kits", ModelRelation.HAS_MANY, TKit.class, "pintorId"),
                    new ModelRelation("taller", ModelRelation.HAS_ONE, TTaller.class, "pintorId"),
                    new ModelRelation("libros", ModelRelation.HAS_MANY, TLibro.class, "nombre", "autor") };
        }
    }

    @Table(name = "t_kit")
    public static class TKit extends TBase<TKit> {
        @Column(name = "nombre") public String nombre;
        @Column(name = "pintorId") public Long pintorId;
        public TPintor pintor;

        @Override
        public ModelRelation[] relations() {
            // The inverse of TPintor's kits relation, linked through the same pintorId column.
            return new ModelRelation[] { new ModelRelation("pintor", ModelRelation.BELONGS_TO, TPintor.class, "pintorId") };
        }
    }

    @Table(name = "t_taller")
    public static class TTaller extends TBase<TTaller> {
        @Column(name = "ciudad") public String ciudad;
        /**
         * TTaller declares no relation back, so it is reached only through TPintor's HAS_ONE.
         */
        @Column(name = "pintorId") public Long pintorId;
    }

    @Table(name = "t_obra")
    public static class TObra extends TBase<TObra> {
        @Column(name = "titulo") public String titulo;
        @Column(name = "kitId") public Long kitId;
        public TKit kit;

        @Override
        public ModelRelation[] relations() {
            // Together with TKit's own BELONGS_TO, this gives a chain from an obra to a kit to a
            // pintor.
            return new ModelRelation[] { new ModelRelation("kit", ModelRelation.BELONGS_TO, TKit.class, "kitId") };
        }
    }

    @Table(name = "t_libro")
    public static class TLibro extends TBase<TLibro> {
        @Column(name = "titulo") public String titulo;
        @Column(name = "paginas") public int paginas;
        @Column(name = "autor") public String autor;
        /** beforeDelete() refuses while false. */
        public boolean borrable = true;
        /**
         * The counter is static, so it keeps counting across instances and tests; nothing here
         * resets it.
         */
        public static int borrados;

        @Override
        public String[][] rules() {
            // Pages must be at least 1, and no max is set.
            return new String[][] { { "paginas", "RangeValidator", "min=1" } };
        }

        @Override
        public boolean beforeDelete() {
            return borrable;
        }

        @Override
        public void afterDelete() {
            // Adds one for each call, whatever the instance.
            borrados++;
        }
    }

    @Table(name = "t_activo")
    public static class TActivo extends TBase<TActivo> {
        @Column(name = "nombre") public String nombre;
        @Column(name = "activo") public boolean activo;

        @Override
        public DbCriteria defaultScope() {
            // Keeps only the rows whose activo equals 1 and orders them by nombre, descending.
            return new DbCriteria().addCondition("activo", "1").setOrder("nombre DESC");
        }
    }

    @Table(name = "t_valida")
    public static class TValida extends TBase<TValida> {
        @Column(name = "nombre") public String nombre;
        @Column(name = "codigo") public String codigo;
        @Column(name = "edad") public Integer edad;
        @Column(name = "login") public String login;
        @Column(name = "web") public String web;
        @Column(name = "color") public String color;
        public Date inicio;
        public Date fin;

        @Override
        public String[][] rules() {
            // Each row gives the attribute, the validator name, its parameter, its scenarios and a
            // message whose %1$s takes the label. DateAfterValidator takes a key=value parameter,
            // while DateBeforeValidator takes a bare attribute name. Only the last row names
            // scenarios, so its check on verde applies only under alta or importar, and the rows
            // with no scenarios apply without one.
            return new String[][] {
                    { "nombre", "NotEmptyValidator", null, null, "Falta %1$s" },
                    { "codigo", "LengthValidator", "5" },
                    { "edad", "RangeValidator", "min=18,max=99" },
                    { "login", "RegexpValidator", "[a-z]+" },
                    { "web", "UrlValidator" },
                    { "color", "EqualsValidator", "rojo,verde" },
                    { "fin", "DateAfterValidator", "compareToAttribute=inicio" },
                    { "inicio", "DateBeforeValidator", "fin" },
                    { "color", "EqualsValidator", "verde", "alta,importar" } };
        }

        @Override
        public void setAttributeLabels() {
            // These labels fill the validator messages, and getAttributeLabel returns null for any
            // name that is not listed here.
            attributeLabels.put("nombre", "Nombre");
            attributeLabels.put("codigo", "Código");
            attributeLabels.put("edad", "Edad");
            attributeLabels.put("login", "Login");
            attributeLabels.put("web", "Web");
            attributeLabels.put("color", "Color");
            attributeLabels.put("inicio", "Inicio");
            attributeLabels.put("fin", "Fin");
        }
    }

    /** Its rules and relations are the ones a test puts in reglas and relaciones. */
    @Table(name = "t_regla")
    public static class TRegla extends TBase<TRegla> {
        /**
         * Static and shared by every instance, so a test that assigns it must put back an empty
         * array.
         */
        public static String[][] reglas = new String[0][];
        public static ModelRelation[] relaciones = new ModelRelation[0];
        @Column(name = "nombre") public String nombre;

        @Override
        public ModelRelation[] relations() {
            return relaciones;
        }

        @Override
        public String[][] rules() {
            return reglas;
        }
    }

    /** The second layout of t_migra; the test creates the first one by hand. */
    @Table(name = "t_migra")
    public static class TMigra extends TBase<TMigra> {
        @Column(name = "nombre") public String nombre;
        @Column(name = "numero") public int numero;
        @Column(name = "datos") public byte[] datos;
        @Column(name = "nuevo") public String nuevo;
    }
}
