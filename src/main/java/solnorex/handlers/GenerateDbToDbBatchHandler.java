/*
 * Generates a Spring Batch configuration class that copies rows from one database to another,
 * writing it as a Java source file when an Eclipse command runs. The handler builds an INSERT
 * statement, a row-mapping fragment and a parameter-binding fragment for a single id column. It
 * splices these, the class name and the table name into one source template. It then writes the
 * result under a fixed base folder and reports success or the IOException message in a dialog.
 */
package solnorex.handlers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Eclipse command handler with no state of its own; each run rebuilds and rewrites the whole
 * generated file.
 */
public class GenerateDbToDbBatchHandler extends AbstractHandler {
	
	/**
	 * Runs on every command invocation and overwrites any earlier DbToDbBatch.java at the target
	 * path.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

	    // The shell is the parent window for both the success dialog and the error dialog.
	    Shell shell = HandlerUtil.getActiveShell(event);
        String basePath = "C:\\Users\\devuser\\Documents\\work\\acme\\SpiderDemoApplication";
        String folderPath = basePath + File.separator + "Generated";
        // The folder name batch matches the package batch; declaration at the top of the generated
        // source, so the file sits where its package says it belongs.
        String batchPath = folderPath + File.separator + "batch";
        // Resulting layout is base/Generated/batch/DbToDbBatch.java, with File.separator as the
        // separator between segments.
        String filePath = batchPath + File.separator + "DbToDbBatch.java";

        try {
            // 디렉토리가 존재하지 않으면 생성
            File dir = new File(batchPath);
            if (!dir.exists()) {
                // Creates Generated and batch in one call when they are absent. If they still
                // cannot be made, opening the FileWriter below throws IOException, and the error
                // dialog reports it.
                dir.mkdirs(); // 폴더 생성
            }
            
            // These three builders hold the fragments that are spliced into the template. Their
            // contents must agree with each other, as the id column shows below.
            StringBuilder insertSql = new StringBuilder();
            StringBuilder rowMappings = new StringBuilder();
            StringBuilder sqlParameters = new StringBuilder();
            
            // Used both as the public class name and as the constructor name in the template. A
            // public class must match its file name, so this literal and the DbToDbBatch.java in
            // filePath have to change together.
            String className ="DbToDbBatch";
            // Ends up only in the generated FROM clause of the paging query provider, not in the
            // INSERT statement.
            String tableNameUpper ="TABLE_NAME";
            
            // The named parameter :id is filled from the MapSqlParameterSource built from
            // sqlParameters, so every :name here needs a matching addValue key.
            insertSql.append("INSERT INTO table_name (id) VALUES (:id)");
            // Reads column id as a String into map key id. The writer later pulls item.get("id"),
            // so the key written here must equal the key read there.
            rowMappings.append("\t\t\tmap.put(\"id\", rs.getString(\"id\"));\n");
            // Already ends with a newline, so the template appends it as is. rowMappings instead
            // gets an extra newline after it.
            sqlParameters.append("\t\t\t\tparams.addValue(\"id\", item.get(\"id\"));\n");
            
  

            // The generated class injects two DataSources by qualifier: dataDBSource feeds the
            // paging reader and targetDataSource receives the writer's inserts. The reader fetches
            // pages of 10 rows sorted by id. Each step chunk commits 100 items, so one chunk spans
            // 10 page queries. The step runs on a pool of 4 core and 8 max threads with a queue of
            // 50. insertSql is placed inside a Java string literal, so it must not contain
            // unescaped double quotes or backslashes.
            String code = "package batch;\n\n"
            		+ "// 필요한 패키지와 클래스 import\n"
            		+ "import java.util.HashMap;\n"
            		+ "import java.util.Map;\n"
            		+ "\n"
            		+ "import javax.sql.DataSource;\n"
            		+ "\n"
            		+ "// JDBC 및 데이터베이스와 관련된 의존성을 import\n"
            		+ "import org.springframework.batch.core.Job;\n"
            		+ "import org.springframework.batch.core.Step;\n"
            		+ "// Spring Batch에서 Job 및 Step 구성 요소 import\n"
            		+ "import org.springframework.batch.core.job.builder.JobBuilder;\n"
            		+ "import org.springframework.batch.core.repository.JobRepository;\n"
            		+ "// Job 빌더와 저장소를 설정하기 위한 클래스 import\n"
            		+ "import org.springframework.batch.core.step.builder.StepBuilder;\n"
            		+ "import org.springframework.batch.item.database.JdbcBatchItemWriter;\n"
            		+ "import org.springframework.batch.item.database.JdbcPagingItemReader;\n"
            		+ "// JDBC 기반의 아이템 리더와 라이터를 사용하기 위한 클래스 import\n"
            		+ "import org.springframework.batch.item.database.PagingQueryProvider;\n"
            		+ "import org.springframework.batch.item.database.builder.JdbcBatchItemWriterBuilder;\n"
            		+ "// JDBC Batch 라이터 빌더를 제공하는 클래스 import\n"
            		+ "import org.springframework.batch.item.database.support.SqlPagingQueryProviderFactoryBean;\n"
            		+ "// SQL 기반 페이징 쿼리 프로바이더 설정을 위한 팩토리 import\n"
            		+ "import org.springframework.beans.factory.annotation.Qualifier;\n"
            		+ "// 특정 빈을 명시적으로 지정하기 위한 어노테이션 import\n"
            		+ "import org.springframework.context.annotation.Bean;\n"
            		+ "// Spring Bean 및 설정 클래스를 명시하기 위한 어노테이션 import\n"
            		+ "import org.springframework.context.annotation.Configuration;\n"
            		+ "// 멀티스레드 처리를 위한 TaskExecutor import\n"
            		+ "import org.springframework.core.task.TaskExecutor;\n"
            		+ "import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;\n"
            		+ "// ThreadPool을 지원하는 TaskExecutor 구현체 import\n"
            		+ "import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;\n"
            		+ "// 트랜잭션 관리를 위한 클래스 import\n"
            		+ "import org.springframework.transaction.PlatformTransactionManager;\n\n"
            		
            		+ "// 이 클래스가 Spring 설정 클래스임을 명시\n"
            		+ "@Configuration\n"
            		+ "public class "+className+" {\n\n"
            		+ "    // 데이터 읽기 및 쓰기를 위한 데이터 소스 설정\n"
            		+ "    private final DataSource realSource;\n"
            		+ "    private final DataSource targetSource;\n\n"
            		+ "    // Job 저장소 및 트랜잭션 관리자를 사용하기 위한 필드 선언\n"
            		+ "    private final JobRepository jobRepository;\n"
            		+ "    private final PlatformTransactionManager transactionManager;\n\n"
            		+ "    // 생성자: 의존성을 주입받아 초기화\n"
            		+ "    public "+className+"(@Qualifier(\"dataDBSource\") DataSource realSource,\n"
            		+ "            @Qualifier(\"targetDataSource\") DataSource targetSource,\n"
            		+ "            JobRepository jobRepository,\n"
            		+ "            PlatformTransactionManager transactionManager) {\n"
            		+ "        this.realSource = realSource;\n"
            		+ "        this.targetSource = targetSource;\n"
            		+ "        this.jobRepository = jobRepository;\n"
            		+ "        this.transactionManager = transactionManager;\n"
            		+ "    }\n\n"
            		+ "    // JdbcPagingItemReader를 설정하여 데이터 읽기를 구성\n"
            		+ "    @Bean\n"
            		+ "    public JdbcPagingItemReader<Map<String, Object>> reader() throws Exception {\n"
            		+ "        JdbcPagingItemReader<Map<String, Object>> reader = new JdbcPagingItemReader<>();\n"
            		+ "        // 데이터 소스를 설정\n"
            		+ "        reader.setDataSource(realSource);\n"
            		+ "        // 리더의 이름을 지정\n"
            		+ "        reader.setName(\"pagingReader\");\n"
            		+ "        // 쿼리 프로바이더 설정\n"
            		+ "        reader.setQueryProvider(queryProvider());\n"
            		+ "        // ResultSet 데이터를 Map으로 변환\n"
            		+ "        reader.setRowMapper((rs, rowNum) -> {\n"
            		+ "            Map<String, Object> map = new HashMap<>();\n"
            		+ rowMappings.toString()+"\n"
            		+ "            return map;\n"
            		+ "        });\n"
            		+ "        // 페이지 크기를 설정\n"
            		+ "        reader.setPageSize(10);\n"
            		+ "        return reader;\n"
            		+ "    }\n\n"
            		+ "    // 페이징 쿼리를 생성하기 위한 설정\n"
            		+ "    @Bean\n"
            		+ "    public PagingQueryProvider queryProvider() throws Exception {\n"
            		+ "        SqlPagingQueryProviderFactoryBean factory = new SqlPagingQueryProviderFactoryBean();\n"
            		+ "        // 데이터 소스를 설정\n"
            		+ "        factory.setDataSource(realSource);\n"
            		+ "        // SELECT 절을 설정\n"
            		+ "        factory.setSelectClause(\"SELECT *\");\n"
            		+ "        // FROM 절을 설정\n"
            		+ "        factory.setFromClause(\"FROM "+tableNameUpper+"\");\n"
            		+ "        // 정렬 키를 설정\n"
            		+ "        factory.setSortKey(\"id\");\n"
            		+ "        return factory.getObject();\n"
            		+ "    }\n\n"
            		+ "    // JdbcBatchItemWriter를 설정하여 데이터 쓰기를 구성\n"
            		+ "    @Bean\n"
            		+ "    public JdbcBatchItemWriter<Map<String, Object>> writer() {\n"
            		+ "        return new JdbcBatchItemWriterBuilder<Map<String, Object>>()\n"
            		+ "                // 데이터 소스를 설정\n"
            		+ "                .dataSource(targetSource)\n"
            		+ "                // 실행할 SQL 문을 설정\n"
            		+ "                .sql(\""+insertSql.toString()+"\")\n"
            		+ "                // 파라미터 제공자를 설정\n"
            		+ "                .itemSqlParameterSourceProvider(item -> {\n"
            		+ "                    MapSqlParameterSource params = new MapSqlParameterSource();\n"
            		+ sqlParameters.toString()
            		+ "                    return params;\n"
            		+ "                })\n"
            		+ "                .build();\n"
            		+ "    }\n\n"
            		+ "    // Step 설정: 데이터 읽기, 쓰기, 트랜잭션 관리 등을 정의\n"
            		+ "    @Bean\n"
            		+ "    public Step step() throws Exception {\n"
            		+ "        return new StepBuilder(\"dbCopyStep\", jobRepository)\n"
            		+ "                // 청크 기반 처리를 설정\n"
            		+ "                .<Map<String, Object>, Map<String, Object>>chunk(100, transactionManager)\n"
            		+ "                // 리더를 설정\n"
            		+ "                .reader(reader())\n"
            		+ "                // 라이터를 설정\n"
            		+ "                .writer(writer())\n"
            		+ "                // TaskExecutor를 설정\n"
            		+ "                .taskExecutor(taskExecutor())\n"
            		+ "                .build();\n"
            		+ "    }\n\n"
            		+ "    // Job 설정: Step을 시작점으로 하는 Job 정의\n"
            		+ "    @Bean\n"
            		+ "    public Job job() throws Exception {\n"
            		+ "        return new JobBuilder(\"dbCopyJob\", jobRepository)\n"
            		+ "                // Job의 시작 Step 설정\n"
            		+ "                .start(step())\n"
            		+ "                .build();\n"
            		+ "    }\n\n"
            		+ "    // TaskExecutor 설정: 멀티스레드를 사용한 병렬 처리 지원\n"
            		+ "    @Bean\n"
            		+ "    public TaskExecutor taskExecutor() {\n"
            		+ "        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();\n"
            		+ "        // 코어 스레드 풀 크기 설정\n"
            		+ "        executor.setCorePoolSize(4);\n"
            		+ "        // 최대 스레드 풀 크기 설정\n"
            		+ "        executor.setMaxPoolSize(8);\n"
            		+ "        // 대기열 용량 설정\n"
            		+ "        executor.setQueueCapacity(50);\n"
            		+ "        // 스레드 이름 접두사 설정\n"
            		+ "        executor.setThreadNamePrefix(\"dbCopyTask\");\n"
            		+ "        // 초기화\n"
            		+ "        executor.initialize();\n"
            		+ "        return executor;\n"
            		+ "    }\n\n"
            		+ "}";
            
            // UTF-8 is set explicitly because the template contains Korean comments.
            // Try-with-resources closes the writer even if write throws, and the IOException then
            // reaches the catch below.
            try (FileWriter fileWriter = new FileWriter(filePath, StandardCharsets.UTF_8)) {
                fileWriter.write(code);
            }
            // Reached only after the file has been fully written and closed, so the reported path
            // points to complete content.
            MessageDialog.openInformation(shell, "Code Generated", "Code generated successfully at: " + filePath);
        } catch (IOException e) {
            // Covers failures from opening, writing or closing the file. Only the exception
            // message is shown, and nothing is rethrown to the command framework.
            MessageDialog.openError(shell, "Error", "Failed to generate code: " + e.getMessage());
        }
        // The Eclipse command framework expects null as a handler result. The outcome has already
        // been reported through the dialog.
        return null;
    }
}
