/*
 * Shows a list of product records in a RecyclerView, one row per productoDTO, and reports row taps
 * to a listener supplied by the caller. The adapter keeps the list, the row layout id and the
 * listener. onCreateViewHolder inflates the layout into a ViewHolder that finds its twenty-one
 * TextViews once. onBindViewHolder passes the record at each position to bind, which fills the
 * views and hides or shows the MAC label and value depending on whether the product has one.
 */
package irt.softech.testigosilencioso.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.modelo.productoDTO;

import java.util.List;

public class adapterProducto extends RecyclerView.Adapter<adapterProducto.ViewHolder> {

    /**
     * Kept as the caller's list, not a copy. Its size and contents at bind time decide what the
     * rows show.
     */
    private List<productoDTO> producto;
    private OnItemClickListener itemClickListener;
    /**
     * Row layout id. It must provide every id looked up in the ViewHolder, including txtMac and
     * mac.
     */
    private int layout;

    public adapterProducto(List<productoDTO> producto, int layout, OnItemClickListener listener) {
        this.producto = producto;
        this.layout = layout;
        this.itemClickListener = listener;
    }

    @Override
    public adapterProducto.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView attaches the row. The parent supplies
        // the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The same listener instance is given to every row. Only the record differs per position.
        holder.bind(producto.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        return producto.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tipoID, numID, nombres, apellidos,
                telefono, telEmergencia, correo,
                clasificacion, serial, marca,
                modelo, txtMac, mac, codigoBarras, numFactura,
                uso, departamento, municipio,
                poblado, fechaRegistro, codigoUnico;


        /**
         * The MAC views are found before their visibility is set, since setVisibility needs the
         * views to exist.
         */
        ViewHolder(View view) {
            super(view);
            tipoID = view.findViewById(R.id.tipoID);
            numID = view.findViewById(R.id.numID);
            nombres = view.findViewById(R.id.nombres);
            apellidos = view.findViewById(R.id.apellidos);
            telefono = view.findViewById(R.id.telefono);
            telEmergencia = view.findViewById(R.id.telefono_emergencia);
            correo = view.findViewById(R.id.correo);
            clasificacion = view.findViewById(R.id.clasificacion);
            serial = view.findViewById(R.id.serial);
            marca = view.findViewById(R.id.marca);
            modelo = view.findViewById(R.id.modelo);
            txtMac = view.findViewById(R.id.txtMac);
            mac = view.findViewById(R.id.mac);
            // Both MAC views start hidden when the holder is created; bind shows them only for a
            // product with a MAC.
            mac.setVisibility(View.GONE);
            txtMac.setVisibility(View.GONE);

            codigoBarras = view.findViewById(R.id.codigoBarras);
            numFactura = view.findViewById(R.id.numFactura);
            uso = view.findViewById(R.id.uso);
            departamento = view.findViewById(R.id.departamento);
            municipio = view.findViewById(R.id.municipio);
            poblado = view.findViewById(R.id.poblado);
            fechaRegistro = view.findViewById(R.id.fecha_registro);
            codigoUnico = view.findViewById(R.id.codigo_unico);
        }

        /**
         * Sets every field on each call and overwrites earlier values, because a recycled holder
         * still shows its previous product until rebound.
         */
        private void bind(final productoDTO producto, final OnItemClickListener listener) {
            tipoID.setText(producto.getTipoid());
            numID.setText(producto.getNumid());
            nombres.setText(producto.getNombres());
            apellidos.setText(producto.getApellidos());
            telefono.setText(producto.getTel());
            telEmergencia.setText(producto.getTelEmergencia());
            correo.setText(producto.getCorreo());
            // The view named clasificacion shows the product's getDescripcion value.
            clasificacion.setText(producto.getDescripcion());
            serial.setText(producto.getSerial());
            marca.setText(producto.getMarca());
            modelo.setText(producto.getModelo());
            // The value goes into the view first, because the check below measures the view's
            // text, not the DTO field.
            mac.setText(producto.getMac());
            // Measures the text just set on the view, so an empty MAC hides both views again on
            // a recycled holder.
            if (mac.length() > 0) {
                // Label and value are shown or hidden together, so a label never appears without
                // its MAC.
                mac.setVisibility(View.VISIBLE);
                txtMac.setVisibility(View.VISIBLE);
            } else {
                mac.setVisibility(View.GONE);
                txtMac.setVisibility(View.GONE);
            }
            codigoBarras.setText(producto.getCodigoBarras());
            numFactura.setText((producto.getNumFactura()));
            uso.setText(producto.getUsoproducto());
            departamento.setText(producto.getDepartamento());
            municipio.setText(producto.getMunicipio());
            poblado.setText(producto.getPoblado());
            fechaRegistro.setText(producto.getFechaRegistro());
            codigoUnico.setText(producto.getCodigoUnico());
            // Replaced on each bind, so a tap on a reused row reports the product now bound to it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return NO_POSITION (-1) if the row is being removed
                    // when tapped.
                    listener.onItemClick(producto, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Callback for row taps, given the product and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(productoDTO producto, int posicion);
    }
}
