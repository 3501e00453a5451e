package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CGraphics2D;

/** Interface base para as entidades gráficas do MarkupBean. */
public interface MarkupEntity {
    /** Cancelar acrescentando a entidade */
    public static final int FLAG_CANCEL_ADD = 0;
    /** Cancelar descartando a entidade */
    public static final int FLAG_CANCEL_DISCARD = 1;
    /** Cancelar mantendo a entidade selecionada */
    public static final int FLAG_CANCEL_SEL = 2;

    /**
     * Verifica se a entidade está ou não no conjunto de seleção de entidades do
     * <i>MarkupBean</i>.
     * 
     * @return <i>true</i> se a entidade está no conjunto de seleção
     */
    public boolean isSelected();

    /**
     * Seleciona ou deseleciona a entidade.
     * 
     * @param value <i>true</i> para selecionar e <i>false</i> para deselecionar
     *            a entidade
     */
    public void setSelected(boolean value);

    /**
     * Verifica se a entidade está visível.
     * 
     * @return <i>true</i> se a entidade está visível
     */
    public boolean isVisible();

    /**
     * Define o estado de visibilidade da entidade.
     * 
     * @param visible <i>true</i> para tornar a entidade visível e
     *            <i>false</i> para tornar a entidade invisível
     */
    public void setVisible(boolean visible);

    /**
     * Verifica se a entidade pode ser rotacionada.
     * 
     * @return <i>true</i> se a entidade pode ser rotacionada
     */
    public boolean isRotationEnabled();

    /**
     * Verifica se a entidade pode ser rotacionada livremente.
     * 
     * @return <i>true</i> se a entidade pode ser rotacionada livremente
     */
    public boolean isFreeRotationEnabled();

    /**
     * Dispara a entidade gráfica.
     * 
     * @return <i>true</i> se ocorrer algum disparo.
     */
    public boolean fire();

    /**
     * Edita a entidade gráfica.
     * 
     * @return <i>true</i> se a entidade gráfica foi alterada
     */
    public boolean edit();

    /**
     * Desenha a entidade gráfica num contexto gráfico bidimensional.
     * 
     * @param g2d contexto gráfico bidimensional
     * @param flags modo de desenho
     */
    public void draw(CGraphics2D g2d, int flags);

    /**
     * Desenha a borda da entidade gráfica num contexto gráfico bidimensional.
     * 
     * @param g2d contexto gráfico bidimensional
     */
    public void drawBorder(CGraphics2D g2d);

    /**
     * Retorna o retângulo limite para esta entidade.
     * 
     * @return retângulo limite para esta entidade
     */
    public PAN_CtlRange getBoundingRect();

    /**
     * Obtém um polígono através dos pontos de controle da entidade gráfica.
     * 
     * @return polígono através dos pontos de controle da entidade gráfica
     */
    public PAN_CtlPolygon getControlPoints();

    /**
     * Retorna a parent desta entidade gráfica, ou <i>null</i> caso não haja
     * parent.
     * 
     * @return parent desta entidade gráfica ou <i>null</i> caso não haja parent
     */
    public MarkupEntity getParent();

    /**
     * Retorna o número de filhos desta entidade gráfica.
     * 
     * @return número de filhos desta entidade gráfica
     */
    public int getChildCount();

    /**
     * Retorna o filho desta entidade gráfica no índice especificado.
     * 
     * @param index índice do filho
     * @return filho desta entidade gráfica no índice especificado
     */
    public MarkupEntity getChild(int index);

    /**
     * Retorna uma referência para a camada da qual esta entidade faz parte.
     * 
     * @return uma referência para a camada da qual esta entidade faz parte
     */
    public MarkupLayer getMarkupLayer();

    /**
     * Retorna o texto de dica para o índice especificado.
     * 
     * @param index índice
     * @return texto de dica para o índice especificado
     */
    public String getTooltipText(int index);

    /**
     * Obtém o nome de quem criou a entidade gráfica.
     * 
     * @return nome de quem criou a entidade gráfica
     */
    public String getAuthorName();

    /**
     * Obtém o nome da entidade gráfica.
     * 
     * @return nome da entidade gráfica
     */
    public String getDisplayName();

    /**
     * Retorna a última data na qual a entidade recebeu uma modificação.
     * 
     * @return última data na qual a entidade recebeu uma modificação
     */
    public long getModificationDate();

    /**
     * Retorna a página na qual a entidade existe.
     * 
     * @return página na qual a entidade existe
     */
    public int getPage();

    /**
     * Define o estado de visualização da entidade.
     * 
     * @param viewState estado de visualização da entidade
     */
    public void setViewState(ViewState viewState);

    /**
     * Obtém o estado de visualização da entidade.
     * 
     * @return estado de visualização da entidade
     */
    public ViewState getViewState();

    /**
     * Obtém um atributo customizado especificado pelo nome.
     * 
     * @param name nome do atributo
     * @return valor do atributo
     */
    public byte[] getUserData(String name);

    /**
     * Obtém o nome dos atributos customizados.
     * 
     * @return lista contendo os nomes dos atributos customizados
     */
    public String[] getUserDataKeys();

    /**
     * Define um atributo customizado, especificado pelo nome.
     * 
     * @param name nome do atributo
     * @param data valor do atributo
     */
    public void setUserData(String name, byte[] data);

    /**
     * Obtém um atributo deste objeto como um inteiro.
     * 
     * @param property nome do atributo
     * @return atributo do valor como um inteiro
     */
    public int getUserDataInteger(String property);

    /**
     * Define um atributo para o objeto como um inteiro.
     * 
     * @param property nome da propriedade
     * @param value valor da propriedade
     */

    public void setUserDataInteger(String property, int value);
}
