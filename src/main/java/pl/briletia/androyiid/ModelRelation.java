/*
 * Holds one relation between models: an attribute name, a type from the constants below, the
 * related model class, a relation key, a foreign key and optional extra criteria. Values are set
 * by the constructors or setters and read back unchanged.
 */
package pl.briletia.androyiid;

public class ModelRelation {

    /**
     * Boxed Integer constants; compare relationType against them with equals() to compare by
     * value.
     */
    public static final Integer BELONGS_TO = 0;
    public static final Integer HAS_MANY = 1;
    public static final Integer HAS_ONE = 2;

    private String relationAttribute;
    /**
     * Default kept by the constructors that take no relationKey.
     */
    private String relationKey = "Id";
    private Integer relationType;
    private Class<? extends BaseDbModel<?>> modelClass;
    private String foreignKey;
    /**
     * Stays null unless a constructor or setCriteria supplies one.
     */
    private DbCriteria criteria;

    /**
     * Private, so no instance can be made without at least an attribute, type, class and foreign
     * key.
     */
    private ModelRelation() {

    }

    /**
     * Keeps relationKey at "Id" and criteria null.
     */
    public ModelRelation(String relationAttribute, Integer relationType, Class<? extends BaseDbModel<?>> modelClass, String foreignKey) {
        this.relationAttribute = relationAttribute;
        this.relationType = relationType;
        this.modelClass = modelClass;
        this.foreignKey = foreignKey;
    }

    /**
     * Replaces the default "Id" key; criteria stays null.
     */
    public ModelRelation(String relationAttribute, Integer relationType, Class<? extends BaseDbModel<?>> modelClass, String relationKey, String foreignKey) {
        this.relationAttribute = relationAttribute;
        this.relationType = relationType;
        this.modelClass = modelClass;
        this.relationKey = relationKey;
        this.foreignKey = foreignKey;
    }

    public ModelRelation(String relationAttribute, Integer relationType, Class<? extends BaseDbModel<?>> modelClass, String relationKey, String foreignKey, DbCriteria criteria) {
        this.relationAttribute = relationAttribute;
        this.relationType = relationType;
        this.modelClass = modelClass;
        this.relationKey = relationKey;
        this.foreignKey = foreignKey;
        this.criteria = criteria;
    }

    /**
     * Differs from the five-argument relationKey constructor only in the last parameter type, so a
     * literal null there is ambiguous and needs a cast; relationKey stays "Id".
     */
    public ModelRelation(String relationAttribute, Integer relationType, Class<? extends BaseDbModel<?>> modelClass, String foreignKey, DbCriteria criteria) {
        this.relationAttribute = relationAttribute;
        this.relationType = relationType;
        this.modelClass = modelClass;
        this.foreignKey = foreignKey;
        this.criteria = criteria;
    }

    public String getRelationAttribute() {
        return relationAttribute;
    }

    public void setRelationAttribute(String relationAttribute) {
        this.relationAttribute = relationAttribute;
    }

    public Integer getRelationType() {
        return relationType;
    }

    public void setRelationType(Integer relationType) {
        this.relationType = relationType;
    }

    public Class<? extends BaseDbModel<?>> getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class<? extends BaseDbModel<?>> modelClass) {
        this.modelClass = modelClass;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public DbCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(DbCriteria criteria) {
        this.criteria = criteria;
    }

    public String getRelationKey() {
        return relationKey;
    }

    public void setRelationKey(String key) {
        this.relationKey = key;
    }
}
