/*
 * Shows a list of device records in a RecyclerView, one row per dispositivoDTO, and passes taps on
 * a row to a listener supplied by the caller. The adapter keeps the list, the row layout id and
 * the listener it was built with. onCreateViewHolder inflates that layout, and the ViewHolder
 * looks up its eighteen TextViews once. onBindViewHolder then gives the record at the requested
 * position to the holder's bind, which copies each field into its view and attaches the click
 * handler.
 */
package irt.softech.testigosilencioso.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.modelo.dispositivoDTO;

import java.util.List;

public class adapterDispositivo extends RecyclerView.Adapter<adapterDispositivo.ViewHolder> {

    /**
     * Stored as passed, not copied. getItemCount and onBindViewHolder read it directly, so the
     * caller's later changes show once the adapter is notified.
     */
    private List<dispositivoDTO> dispostivo;
    private OnItemClickListener itemClickListener;
    /**
     * Layout resource id inflated for every row. It must contain every view id the ViewHolder
     * looks up.
     */
    private int layout;

    public adapterDispositivo(List<dispositivoDTO> dispostivo, int layout, OnItemClickListener listener) {
        this.dispostivo = dispostivo;
        this.layout = layout;
        this.itemClickListener = listener;
    }

    @Override
    public adapterDispositivo.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView only asks for positions from 0 to getItemCount()-1, so get stays inside the
        // list.
        holder.bind(dispostivo.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        return dispostivo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tipoID, numID, nombres, apellidos,
                telefono, telEmergencia, correo,
                imei, mac, serial, marca,
                modelo, uso, departamento,
                municipio, poblado, fechaRegistro, codigoUnico;


        /**
         * Looks up the views once per holder, so later binds of a recycled holder reuse them
         * without searching the view tree again.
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
            mac = view.findViewById(R.id.mac);
            imei = view.findViewById(R.id.imei);
            serial = view.findViewById(R.id.serial);
            marca = view.findViewById(R.id.marca);
            modelo = view.findViewById(R.id.modelo);
            uso = view.findViewById(R.id.uso);
            departamento = view.findViewById(R.id.departamento);
            municipio = view.findViewById(R.id.municipio);
            poblado = view.findViewById(R.id.poblado);
            fechaRegistro = view.findViewById(R.id.fecha_registro);
            codigoUnico = view.findViewById(R.id.codigo_unico);
        }

        private void bind(final dispositivoDTO dispositivo, final OnItemClickListener listener) {
            tipoID.setText(dispositivo.getTipoid());
            numID.setText(dispositivo.getNumid());
            nombres.setText(dispositivo.getNombres());
            apellidos.setText(dispositivo.getApellidos());
            telefono.setText(dispositivo.getTel());
            telEmergencia.setText(dispositivo.getTelEmergencia());
            correo.setText(dispositivo.getCorreo());
            mac.setText(dispositivo.getDirmac());
            imei.setText(dispositivo.getImei());
            serial.setText(dispositivo.getSerial());
            marca.setText(dispositivo.getMarca());
            modelo.setText(dispositivo.getModelo());
            uso.setText(dispositivo.getUsoproducto());
            departamento.setText(dispositivo.getDepartamento());
            municipio.setText(dispositivo.getMunicipio());
            poblado.setText(dispositivo.getPoblado());
            fechaRegistro.setText(dispositivo.getFechaRegistro());
            codigoUnico.setText(dispositivo.getCodigoUnico());
            // A new listener replaces the previous one on each bind, so a recycled row reports the
            // record it shows now, not the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current place in the adapter. It can be
                    // RecyclerView.NO_POSITION (-1) while the row is being removed or before a
                    // data change is laid out.
                    listener.onItemClick(dispositivo, getAdapterPosition());
                }
            });
        }
    }
    /**
     * Implemented by the screen that owns the list. It receives the tapped record and its adapter
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(dispositivoDTO dispositivo, int posicion);
    }
}
