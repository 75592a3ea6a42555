/*
 * Builds the Swing window that shows sync progress: a five column grid where each area has its
 * name, then a bar and percentage label from line to local, then a bar and percentage label from
 * local to line, followed by a last sync row and a warning label at the bottom. All widgets are
 * public fields, so other code sets their values and visibility directly; the tests read
 * notification_sync and last_sync. The frame is packed but not shown here.
 */
package formularios;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/*Ventana de avance de la sincronización: una fila por área, con su etiqueta y barra de línea a local
 y de local a línea; debajo la hora de la última sincronización y el aviso de falta de conexión*/
public class infoSinccronizacion extends JFrame {
    /**
     * Fields ending in _li, _linea or _locales/_local pair with the bars as the constructor wires
     * them: the first of each pair belongs to the "Línea → local" column, the second to "Local →
     * línea".
     */
    public JLabel reg_sinc_li=new JLabel("0%"),reg_sinc_lo=new JLabel("0%");
    public JLabel clientes_linea=new JLabel("0%"),clientes_local=new JLabel("0%");
    public JLabel ventas_linea=new JLabel("0%"),ventas_locales=new JLabel("0%");
    public JLabel pagos_linea=new JLabel("0%"),pagos_locales=new JLabel("0%");
    public JLabel devoluciones_linea=new JLabel("0%"),devoluciones_local=new JLabel("0%");
    public JLabel inventario_linea=new JLabel("0%"),inventario_local=new JLabel("0%");
    /**
     * Starts as one space; the 001 test takes any non-blank text as proof that a round finished.
     */
    public JLabel last_sync=new JLabel(" ");
    /**
     * Hidden in the constructor; Lorvebex.main shows it with the window when the branch data
     * doesn't split into three fields.
     */
    public JLabel notification_sync=new JLabel("Sin conexión: no se pudo sincronizar");
    public JProgressBar reg_sinc_li_barra=new JProgressBar(),reg_sinc_lo_barra=new JProgressBar();
    public JProgressBar reg_sinc_li_barra_cli=new JProgressBar(),reg_sinc_lo_barra_cli=new JProgressBar();
    public JProgressBar reg_sinc_li_barra_vta=new JProgressBar(),reg_sinc_lo_barra_vta=new JProgressBar();
    public JProgressBar reg_sinc_li_barra_pag=new JProgressBar(),reg_sinc_lo_barra_pag=new JProgressBar();
    public JProgressBar reg_sinc_li_barra_dev=new JProgressBar(),reg_sinc_lo_barra_dev=new JProgressBar();
    public JProgressBar reg_sinc_li_barra_inv=new JProgressBar(),reg_sinc_lo_barra_inv=new JProgressBar();

    public infoSinccronizacion(){
        super("Sincronización");
        // Closing the window ends the whole JVM, timers included.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Zero rows means the grid grows as cells are added; every agrega_fila adds exactly five
        // cells, matching the five headers, so the columns stay aligned.
        JPanel tabla=new JPanel(new GridLayout(0,5,8,4));
        tabla.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        for(String titulo:new String[]{"","Línea → local","","Local → línea",""}){
            tabla.add(new JLabel(titulo));
        }
        agrega_fila(tabla,"Registros",reg_sinc_li_barra,reg_sinc_li,reg_sinc_lo_barra,reg_sinc_lo);
        agrega_fila(tabla,"Clientes",reg_sinc_li_barra_cli,clientes_linea,reg_sinc_lo_barra_cli,clientes_local);
        agrega_fila(tabla,"Ventas",reg_sinc_li_barra_vta,ventas_linea,reg_sinc_lo_barra_vta,ventas_locales);
        agrega_fila(tabla,"Pagos",reg_sinc_li_barra_pag,pagos_linea,reg_sinc_lo_barra_pag,pagos_locales);
        agrega_fila(tabla,"Devoluciones",reg_sinc_li_barra_dev,devoluciones_linea,reg_sinc_lo_barra_dev,devoluciones_local);
        agrega_fila(tabla,"Inventario",reg_sinc_li_barra_inv,inventario_linea,reg_sinc_lo_barra_inv,inventario_local);
        // These two cells start a last row that stays partly empty.
        tabla.add(new JLabel("Última sincronización:"));
        tabla.add(last_sync);
        notification_sync.setBorder(BorderFactory.createEmptyBorder(0,8,8,8));
        notification_sync.setVisible(false);
        add(tabla,BorderLayout.CENTER);
        add(notification_sync,BorderLayout.SOUTH);
        pack();
    }//Fin constructor

    /**
     * Cell order must stay name, line bar, line label, local bar, local label to sit under the
     * headers.
     */
    private static void agrega_fila(JPanel tabla,String area,JProgressBar barra_linea,JLabel etiqueta_linea,JProgressBar barra_local,JLabel etiqueta_local){
        tabla.add(new JLabel(area));
        tabla.add(barra_linea);
        tabla.add(etiqueta_linea);
        tabla.add(barra_local);
        tabla.add(etiqueta_local);
    }//Fin agrega_fila
}//Fin clase
