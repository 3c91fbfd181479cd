package t3.utils.sqlexport;

/**
 * Told when a unit of a migration run has finished, well or not.
 */
public interface ExportMapper {

    void onUnitDone(ExportUnit unit, ExportResult result);
}
