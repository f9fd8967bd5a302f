package ru.albeno.mtrade;

public final class EviGoodsFolderRules {
    /** Корень: записи без родителя или с родителем, которого нет среди папок. */
    public static String rootSelection() {
        // Without id IS NOT NULL, one NULL id would make NOT IN never true and hide every orphan
        // from the root.
        return "isFolder<>3 and (parent_id IS NULL or parent_id NOT IN "
                + "(SELECT id FROM nomenclature WHERE isFolder=1 AND id IS NOT NULL))";
    }

    /** Содержимое одной папки. */
    public static String childSelection() {
        return "isFolder<>3 and parent_id=?";
    }

    /** Папки и товары с положительным остатком. */
    public static String stockSelection() {
        // The leading " and" means this is appended to another selection, never used alone.
        return " and (isFolder=1 or nom_quantity>0)";
    }
}
