package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer.ImageProducerType;
import com.welvilin.stopmotionstudio.ui.CAImageButton;

import app.media.AppUtils;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.PreferenceStore;
import app.media.Size2;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import stopmotion.project.LibraryManager;
import stopmotion.project.Project;

/**
 * Controlador que presenta proyectos en forma de grid.
 */
public class CAProjectGridView extends FrameLayout {

    /**
     * Tipos de ordenamiento de los proyectos
     */
    public enum ProjectSortOrder {
        /**
         * The preference stores the ordinal of these constants. Reordering or inserting constants
         * changes what saved values mean.
         */
        CAProjectCollectionOrderName,
        CAProjectCollectionOrderDuration,
        CAProjectCollectionOrderModifyDate,
        CAProjectCollectionOrderCreatedDate,
        CAProjectCollectionOrderFrames};

    /**
     * Interfaz para el uso del grid.
     */
    public interface ProjectGridListener {
        void onProjectClicked(Project project);
        void onProjectLongClicked(Project project, View view);
    }

    /**
     * Listener que recibira los eventos del grid de proyectos.
     */
    protected ProjectGridListener listener;

    /**
     * Proyecto seleccionado.
     */
    private Project selectedProject = null;

    /**
     * Maximo de controles en pantalla.
     */
    private int maxProjects = -1;

    /**
     * Tamano de miniatura.
     */
    private Size2 thumbnailSize = new Size2(200,200);

    /**
     * Criterio de ordenamiento de proyectos
     */
    private ProjectSortOrder sortOrder;
    /**
     * This is boxed but gets unboxed in sortProjects, so it must never be null.
     */
    private Boolean sortDescending;

    /**
     * Proyectos ordenados
     */
    private List<Project> projects;

    /**
     * Adaptador de componentes.
     */
    private final ProjectAdapter adapter;


    /**
     * Costructor.
     * @param context Contexto de la aplicacion.
     * @param attrs Atributos de constuccion.
     */
    public CAProjectGridView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Carga el interface
        LayoutInflater.from(context).inflate(R.layout.caprojectsgridview,this);

        // Selecciona el grid view de proyectos
        RecyclerView gridView = findViewById(R.id.caprojectgridtab_gridview);
        gridView.setHasFixedSize(true);

        // The grid starts with three columns. onLayout replaces this manager once the width is
        // known.
        LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        gridView.setLayoutManager(layoutManager);

        // Lee el criterio de ordenamiento
        sortOrder = ProjectSortOrder.values()[PreferenceStore.getInstance().readInt("project_grid_sort_order",ProjectSortOrder.CAProjectCollectionOrderModifyDate.ordinal())];
        sortDescending = PreferenceStore.getInstance().readBooleanOr("project_grid_sort_order_descending",false);

        // Obtiene los proyectos
        LibraryManager projectManager = LibraryManager.getInstance();
        // This must be set before the adapter is attached, because getItemCount reads projects.
        projects = sortProjects(projectManager.getProjects());

        // Ajusta el adaptador
        adapter = new ProjectAdapter(context,projectManager);
        gridView.setAdapter(adapter);

        // Oculta el cargando
        View waitIndicator = findViewById(R.id.caprojectsgrid_progress);
        waitIndicator.setVisibility(GONE);
    }


    /**
     * Compara por nombre.
     * @param p1 Primer proyecto a comparar.
     * @param p2 Segundo proyecto a comparar.
     * @return Flag para el ordenamiento.
     */
    private static int compareByName(Project p1, Project p2) {

        // A project without path2 is the new-movie entry. sortProjects moves it to the front
        // afterwards, so this early return only avoids comparing its fields.
        if (p2.getPath() == null) {
            return 1;
        }

        String name1 = p2.getName();
        if (name1 == null) {
            return 1;
        }

        String name2 = p1.getName();
        if (name2 == null)
        {
            return 1;
        }

        // Both names are lower-cased so the order ignores case. p1 sorts first when its name is
        // alphabetically smaller.
        return name2.toLowerCase().compareTo(name1.toLowerCase());
    }

    /**
     * Compara por duracion de pelicula.
     * @param p1 Primer proyecto a comparar.
     * @param p2 Segundo proyecto a comparar.
     * @return Flag para el ordenamiento.
     */
    private static int compareByDuration(Project p1, Project p2) {
        if (p2.getPath() == null) {
            return 1;
        }

        // The operands are swapped, so longer movies sort first before any reversal. For example,
        // 240 frames at 12 fps (20 s) goes ahead of 120 frames at 24 fps (5 s).
        Double duration1 = (double)p2.getFrameCount() / p2.getFps() ;
        Double duration2 = (double)p1.getFrameCount() / p1.getFps() ;

        return duration1.compareTo(duration2) ;
    }

    /**
     * Compara por cantidad de frames.
     * @param p1 Primer proyecto a comparar.
     * @param p2 Segundo proyecto a comparar.
     * @return Flag para el ordenamiento.
     */
    private static int compareByFrames(Project p1, Project p2) {
        if (p2.getPath() == null) {
            return 1;
        }

        // These operands are swapped too, so more frames sorts first.
        Double duration1 = (double)p2.getFrameCount() ;
        Double duration2 = (double)p1.getFrameCount() ;

        return duration1.compareTo(duration2) ;
    }

    /**
     * Ordena una lista de proyectos de acuerdo al modo actual.
     * @param unsorted Lista de proyectos a ordenar.
     * @return La lista de proyectos ordenados.
     */
    private List<Project> sortProjects(List<Project> unsorted) {

        // Sorts the given list in place and returns that same instance.
        switch (sortOrder) {
            case CAProjectCollectionOrderName:
                Collections.sort(unsorted, (p1,p2) -> compareByName(p1,p2));
                break;
            case CAProjectCollectionOrderModifyDate:
                Collections.sort(unsorted, new Comparator<Project>() {
                    @Override
                    public int compare(Project project, Project project2) {
                        if (project2.getPath() == null) {
                            return 1;
                        }
                        // The oldest modification comes first unless sortDescending reverses the
                        // list.
                        return project.getDateModified().compareTo(project2.getDateModified());
                    }});
                break;
            case CAProjectCollectionOrderCreatedDate:
                Collections.sort(unsorted, new Comparator<Project>() {
                    @Override
                    public int compare(Project project, Project project2) {
                        if (project2.getPath() == null) {
                            return 1;
                        }
                        return project.getDateCreated().compareTo(project2.getDateCreated());
                    }});
                break;
            case CAProjectCollectionOrderDuration:
                Collections.sort(unsorted, (p1,p2) -> compareByDuration(p1,p2));
                break;
            case CAProjectCollectionOrderFrames:
                Collections.sort(unsorted, (p1,p2) ->compareByFrames(p1,p2));
                break;
        }

        // The reversal applies to every mode, including the ones that already put the largest
        // values first.
        if (sortDescending) {
            Collections.reverse(unsorted);
        }

        // Lleva el elemento para crear un proyecto nuevo al frente
        Project addProject = null;
        // The new-movie entry is located after sorting and reversal, so it always ends at index 0
        // whatever the mode.
        for (Project project : unsorted) {
            if (project.getPath() == null) {
                addProject = project;
                break;
            }
        }

        if (addProject != null) {
            unsorted.remove(addProject);
            unsorted.add(0,addProject);
        }

        return unsorted;
    }

    /**
     * Cuando se actualiza el proyecto.
     * @param project Proyecto que se actualizo.
     */
    public void onProjectUpdated(Project project) {
        projects = sortProjects(LibraryManager.getInstance().getProjects());
        adapter.notifyDataSetChanged();
    }

    /**
     * Cuando se elimina un proyecto.
     * @param project  Proyecto que se elimino.
     */
    public void onProjectRemoved(Project project) {
        projects = sortProjects(LibraryManager.getInstance().getProjects());
        adapter.notifyDataSetChanged();
    }


    /**
     * Selecciona un proyecto
     */
    public void selectProject(Project project) {

        // The old cell is notified before selectedProject changes, so it rebinds without the
        // selected state.
        if (selectedProject != null) {
            int currentProjectPos = projects.indexOf(selectedProject);
            adapter.notifyItemChanged(currentProjectPos);
        }

        selectedProject = project;
        int projectPos = projects.indexOf(selectedProject);
        adapter.notifyItemChanged(projectPos);
    }

    /**
     * Cambia el criterio de ordenamiento.
     */
    public void setSortOrder(ProjectSortOrder sortOrder, Boolean sortDescending) {

        this.sortOrder = sortOrder;
        this.sortDescending = sortDescending;

        // Cambia el grid de proyectos
        projects = sortProjects(LibraryManager.getInstance().getProjects());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed == true) {
            // r - l is the width. For example, a width of 2400 with dpToPx(200) returning 400 gives
            // 6 columns. The result is clamped to 3..10.
            int spanCount = Math.max((r - l)  / DeviceInfo.dpToPx(200),3);
            spanCount = Math.min(spanCount,10);

            RecyclerView gridView = findViewById(R.id.caprojectgridtab_gridview);
            LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
            gridView.setLayoutManager(layoutManager);

            // Ajuste del tamano de las miniaturas.
            double controlWidth = (r - l)  / spanCount;
            // The width uses integer division before widening. With a width of 2400 and 6 columns the
            // width is 400 and the height is 0.56 × 400 = 224.
            double controlHeight = 0.56 * controlWidth;
            thumbnailSize = new Size2(controlWidth,controlHeight);
        }
    }

    /**
     * Notifica que un proyecto cambio para refrescar su control.
     * @param project Proyecto.
     */
    public void notifyProjectChanged(Project project) {
        int projectPos = projects.indexOf(project);
        adapter.notifyItemChanged(projectPos);
    }

    /**
     *  Obtiene el proyectos seleccionado
     * @return Proyecto seleccionado.
     */
    public Project getSelectedProject() {
        return  this.selectedProject;
    }


    /**
     * Adaptador de componentes.
     */
    class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {

        public class ProjectViewHolder extends RecyclerView.ViewHolder {

            public final ImageView thumbnailView;
            public final TextView titleView;
            public final TextView subtitleView;
            public final View labelsView;
            public final View rootView;
            public final CAImageButton moreButton;
            public final Drawable.ConstantState defaultBackground;

            public ProjectViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.grid_item_image);
                titleView = view.findViewById(R.id.grid_item_label);
                subtitleView = view.findViewById(R.id.grid_item_descripion);
                labelsView = view.findViewById(R.id.grid_item_labels);
                rootView = view.findViewById(R.id.grid_item_root);
                thumbnailView.setClipToOutline(true);
                Drawable background = thumbnailView.getBackground();
                defaultBackground = background != null ? background.getConstantState() : null;
                moreButton = view.findViewById(R.id.grid_item_more);
            }

        }

        /**
         * Controlador de proyectos.
         */
        private LibraryManager projectManager;
        private final Context context;

        /**
         * Constructor.
         */
        public ProjectAdapter(Context context, LibraryManager projectManager) {
            super();
            this.context = context;
            this.projectManager = projectManager;
        }

        /**
         * Respuesta al menu de operaciones.
         */
        private boolean onItemLongClick(int position, View srcView) {

            // position comes from the binding, so it indexes the current projects list.
            Project project  = projects.get(position);

            if (listener != null) {
                listener.onProjectLongClicked(project,srcView);
            }
            return true;
        }

        @Override
        public void onBindViewHolder(ProjectViewHolder holder, int position) {

            // Obtiene el proyecto a desplegar.
            Project project = projects.get(position);

            // Decora el control seleccionado
            holder.rootView.setSelected(selectedProject == project);

            // Ajusta la informacion del proyecto
            if (project.getPath() == null) {

                // Each view property set in one branch is reset in the other, because holders are
                // recycled between the new-movie entry and real projects.
                holder.thumbnailView.setImageResource(R.drawable.explorer_add);
                holder.titleView.setText(Localizer.translate("New Movie"));
                holder.subtitleView.setText("");
                holder.moreButton.setVisibility(View.GONE);
                holder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.titleView.setGravity(Gravity.CENTER);

                holder.thumbnailView.setBackgroundColor(getResources().getColor(R.color.very_light_background));
            }
            else {
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.thumbnailView.setBackground(holder.defaultBackground != null ? holder.defaultBackground.newDrawable(getResources()) : null);
                holder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.titleView.setGravity(Gravity.START);
                holder.thumbnailView.setImageBitmap(project.getThumbnail(ImageProducerType.ImageProducerTypeThumb,thumbnailSize));
                holder.titleView.setText(project.getName());

                Date dateModified = project.getDateModified();
                // Duration is frame count over fps. For example, 360 frames at 15 fps gives 24.
                String durationLabel =  AppUtils.formatDuration((double)project.getFrameCount()/project.getFps());
                holder.subtitleView.setText(String.format("%s - %s", AppUtils.timeAgo(dateModified), durationLabel));
            }

            // Respuesta al menu.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The project is looked up in the current list at click time rather than
                        // captured at bind time.
                        Project selectedProject =  projects.get(position);
                        listener.onProjectLongClicked(selectedProject, v);
                    }
                }
            });


            // Clic de seleccion
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        Project selectedProject = projects.get(position);
                        listener.onProjectClicked(selectedProject);
                    }
                }
            });

            // Clic largo
            holder.rootView.setOnLongClickListener(v -> onItemLongClick(position,v));
        }

        @Override
        public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View cellView = LayoutInflater.from(context).inflate(R.layout.caprojectviewcell, parent,false);
            return new ProjectViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // -1 means no limit; any other value caps the count. The new-movie entry sits at index
            // 0, so it stays visible under any cap of at least one.
            if (maxProjects == -1)
            {
                return projects.size();
            }
            return Math.min(maxProjects,projects.size());
        }
    }

    /**
     * Cambia el listener de eventos.
     * @param tabFragment Listener que recibira los eventos.
     */
    public void setCAProjectGridTabFragmentListener(ProjectGridListener tabFragment) {
        this.listener = tabFragment;
    }

    /**
     * Maximo numero de proyectos en pantalla.
     * @param i Maximo numero de proyectos en pantalla.
     */
    public void setMaxiumProjects(int i) {
        // No notification is sent here. The adapter uses the new cap the next time it counts
        // items.
        maxProjects = i;
    }
}
