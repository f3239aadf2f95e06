/**
 * Per-ligand binding-energy averages before and after cropping; an esd of 0 marks that value as
 * meaningless.
 */
public class QuasarAve
{
 String lig_sml_nam;    // name of the ligand in the panel Small Molecules of the dialog for the QuasarEGrd command 
 double dg0_sml;        // experimental binding energy
 double dgp_ave;        // average binding-energy prediction
 double esd;            // standard deviation of the standard deviations of the ligand (this information is meaningless, if esd = 0)
 double esd_crop;       // average standard deviation
 double dgp_ave_crop;   // average ligand energy after cropping
 double crv_wgt;        // curvature weight
}
